// Stand-in backend for the Slangger app: the cloud functions the app calls, written from their
// callers, run by the real parse-server (config.js) on the data it stores in PostgreSQL.
// Classes: Person (name, phone "+<digits>", countryCode, photo), Conversation (members: Person
// pointers, group, name, image), Message (type, user, conversation, sound or audio).
// Every function answers {code, response} with the codes of ParseConstants.
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const OK_CODE = 1000;
const INVALID_CODE = 1001;
const SERVERERROR_CODE = 1003;
const NO_SAVED_CODE = 1004;
const SOUND_MESSAGE_TYPE = 'IHgSnYJ54r';
const AUDIO_MESSAGE_TYPE = '5EOICnyCVu';
const MIN_PHONE_DIGITS = 6;
const MIN_LOCAL_DIGITS = 5;
const MASTER = { useMasterKey: true };

let mDefaultPhoto = null;

// pBody returns [code, response]; anything thrown answers SERVERERROR_CODE.
function define(pName, pBody) {
  Parse.Cloud.define(pName, async (request) => {
    try {
      const [code, response] = await pBody(request.params);
      return { code: code, response: response === undefined ? null : response };
    } catch (e) {
      console.error(pName, e);
      return { code: SERVERERROR_CODE, response: String(e && e.message) };
    }
  });
}

// "+506 8888-7777" gives "+50688887777"; null for other characters or too few digits.
function normalisePhone(pPhone) {
  if (typeof pPhone !== 'string' || !/^\s*\+?[\d\s().-]*$/.test(pPhone)) {
    return null;
  }
  const digits = pPhone.replace(/\D/g, '');
  return digits.length >= MIN_PHONE_DIGITS ? '+' + digits : null;
}

function getById(pClassName, pId, pInclude) {
  return new Parse.Query(pClassName).equalTo('objectId', String(pId)).include(pInclude || [])
    .first(MASTER);
}

// The persons with the given ids, or null when one of them is unknown.
async function getPersons(pIds) {
  if (!Array.isArray(pIds) || !pIds.every((id) => typeof id === 'string')) {
    return null;
  }
  const ids = [...new Set(pIds)];
  const persons = await new Parse.Query('Person').containedIn('objectId', ids).limit(ids.length + 1)
    .find(MASTER);
  return persons.length === ids.length ? persons : null;
}

async function save(pObject) {
  try {
    return await pObject.save(null, MASTER);
  } catch (e) {
    console.error('save', pObject.className, e);
    return null;
  }
}

// One stored copy of default-photo.png per server run, the photo of persons saved without one.
function getDefaultPhoto() {
  if (!mDefaultPhoto) {
    const data = fs.readFileSync(path.join(__dirname, '..', 'default-photo.png')).toString('base64');
    mDefaultPhoto = new Parse.File('default-photo.png', { base64: data }, 'image/png').save(MASTER)
      .catch((e) => {
        mDefaultPhoto = null;
        throw e;
      });
  }
  return mDefaultPhoto;
}

// A number with + must equal a person's phone; a local one (no +, leading zeros dropped) matches
// a person of pCountryCode whose phone ends with it.
function findPerson(pPersons, pContactPhone, pCountryCode) {
  const phone = String(pContactPhone || '').trim();
  const digits = phone.replace(/\D/g, '');
  if (phone.startsWith('+')) {
    return pPersons.find((p) => p.get('phone') === '+' + digits);
  }
  const local = digits.replace(/^0+/, '');
  if (local.length < MIN_LOCAL_DIGITS) {
    return undefined;
  }
  return pPersons.find((p) => p.get('countryCode') === pCountryCode && p.get('phone').endsWith(local));
}

// Stores a message of pType from a member of the conversation. Delivering it would take a push
// service (a push whose alert is {message: id, type, user, conversation, sound, audio}, as
// SlanggerMessageBroadcastReceiver reads it); none can be had here, so nothing is pushed.
async function saveMessage(pUserId, pConversationId, pType, pFields) {
  const conversation = await getById('Conversation', pConversationId);
  const sender = conversation && conversation.get('members').find((m) => m.id === pUserId);
  if (!sender) {
    return [INVALID_CODE, 'unknown conversation or sender'];
  }
  const message = await save(new Parse.Object('Message',
    Object.assign({ type: pType, user: sender, conversation: conversation }, pFields)));
  return message ? [OK_CODE, message.id] : [NO_SAVED_CODE, 'not saved'];
}

// No SMS service can be had here: the code is only returned, none is sent (so 1002 never comes).
define('SendCode', async ({ pPhone }) => {
  const phone = normalisePhone(pPhone);
  if (!phone) {
    return [INVALID_CODE, 'invalid phone'];
  }
  return [OK_CODE, { code: String(crypto.randomInt(10000)).padStart(4, '0'), phone: phone }];
});

define('SaveUser', async ({ pUser, pCountryCode }) => {
  const phone = normalisePhone(pUser && pUser.phone);
  if (!phone || typeof pUser.name !== 'string' || pUser.name.trim() === '') {
    return [NO_SAVED_CODE, 'invalid user'];
  }
  const person = (await new Parse.Query('Person').equalTo('phone', phone).first(MASTER))
    || new Parse.Object('Person');
  person.set({ name: pUser.name, phone: phone });
  if (typeof pCountryCode === 'string') {
    person.set('countryCode', pCountryCode);
  }
  if (pUser.image instanceof Parse.File) {
    person.set('photo', pUser.image);
  } else if (!person.get('photo')) {
    person.set('photo', await getDefaultPhoto());
  }
  const saved = await save(person);
  return saved ? [OK_CODE, saved] : [NO_SAVED_CODE, 'not saved'];
});

define('GetContacts', async ({ pContacts, pCountryCode, pPhone }) => {
  if (!Array.isArray(pContacts)) {
    return [INVALID_CODE, 'no contacts'];
  }
  const fullPhones = pContacts.map((c) => '+' + String((c && c.phone) || '').replace(/\D/g, ''));
  const persons = await Parse.Query.or(
    new Parse.Query('Person').containedIn('phone', fullPhones),
    new Parse.Query('Person').equalTo('countryCode', String(pCountryCode))
  ).limit(100000).find(MASTER);
  const me = normalisePhone(pPhone);
  const appUsers = [];
  const noUsers = [];
  for (const contact of pContacts) {
    const person = findPerson(persons, contact && contact.phone, pCountryCode);
    if (!person) {
      noUsers.push({ name: contact && contact.name, phone: contact && contact.phone });
    } else if (person.get('phone') !== me && !appUsers.includes(person)) {
      appUsers.push(person);
    }
  }
  return [OK_CODE, { appUsers: appUsers, noUsers: noUsers }];
});

// A named chat is a group; an unnamed chat of two gives the existing one between them, if any.
define('CreateChat', async ({ pUsers, pName, pImage }) => {
  const persons = await getPersons(pUsers);
  if (!persons || persons.length < 2) {
    return [INVALID_CODE, 'unknown or too few users'];
  }
  const group = typeof pName === 'string' && pName !== '';
  if (!group && persons.length === 2) {
    const existing = (await new Parse.Query('Conversation').equalTo('group', false)
      .containsAll('members', persons).find(MASTER)).find((c) => c.get('members').length === 2);
    if (existing) {
      return [OK_CODE, existing.id];
    }
  }
  const conversation = new Parse.Object('Conversation', { members: persons, group: group });
  if (group) {
    conversation.set('name', pName);
  }
  if (pImage instanceof Parse.File) {
    conversation.set('image', pImage);
  }
  const saved = await save(conversation);
  return saved ? [OK_CODE, saved.id] : [NO_SAVED_CODE, 'not saved'];
});

define('GetConversation', async ({ pConversation, pUser }) => {
  const conversation = await getById('Conversation', pConversation, ['members']);
  if (!conversation) {
    return [INVALID_CODE, 'unknown conversation'];
  }
  const image = conversation.get('image');
  // name and image are left out when unset: a JSON null reaches the app as JSONObject.NULL,
  // which getNewConversation would take for a name and cast to String.
  return [OK_CODE, {
    members: conversation.get('members').filter((m) => m && m.id !== pUser),
    name: conversation.get('group') ? conversation.get('name') : undefined,
    image: image ? image.url() : undefined
  }];
});

// pUsers are added to the members; pImage, when given, replaces the image.
define('UpdateGroupInfo', async ({ pGroupId, pName, pImage, pUsers }) => {
  const group = await getById('Conversation', pGroupId);
  const added = pUsers == null ? [] : await getPersons(pUsers);
  if (!group || !group.get('group') || !added) {
    return [INVALID_CODE, 'unknown group or users'];
  }
  const members = group.get('members').slice();
  added.forEach((p) => {
    if (!members.some((m) => m.id === p.id)) {
      members.push(p);
    }
  });
  group.set('members', members);
  if (typeof pName === 'string') {
    group.set('name', pName);
  }
  if (pImage instanceof Parse.File) {
    group.set('image', pImage);
  }
  return (await save(group)) ? [OK_CODE, group.id] : [NO_SAVED_CODE, 'not saved'];
});

define('LeaveGroup', async ({ pUserId, pConversationId }) => {
  const group = await getById('Conversation', pConversationId);
  const members = group ? group.get('members') : [];
  if (!group || !group.get('group') || !members.some((m) => m.id === pUserId)) {
    return [INVALID_CODE, 'unknown group or member'];
  }
  group.set('members', members.filter((m) => m.id !== pUserId));
  return (await save(group)) ? [OK_CODE, group.id] : [NO_SAVED_CODE, 'not saved'];
});

define('SendSound', async ({ pUserId, pConversationId, pSoundId }) => {
  if (typeof pSoundId !== 'string' || pSoundId === '') {
    return [INVALID_CODE, 'no sound'];
  }
  return saveMessage(pUserId, pConversationId, SOUND_MESSAGE_TYPE, { sound: pSoundId });
});

define('SendAudio', async ({ pUserId, pConversationId, pAudio }) => {
  if (!(pAudio instanceof Parse.File)) {
    return [INVALID_CODE, 'no audio file'];
  }
  return saveMessage(pUserId, pConversationId, AUDIO_MESSAGE_TYPE, { audio: pAudio });
});

// The text the app appends to "<name> <send_sound_text>", e.g. '"risa" - Ana (+50688887777)'.
// The sound's name comes from the stored Sound of that id, else the id itself is shown.
define('InviteContact', async ({ pSenderId, pSoundId }) => {
  const sender = await getById('Person', pSenderId);
  if (!sender || typeof pSoundId !== 'string' || pSoundId === '') {
    return [INVALID_CODE, 'unknown sender or sound'];
  }
  const sound = await getById('Sound', pSoundId);
  const soundName = sound && sound.get('name') ? sound.get('name') : pSoundId;
  return [OK_CODE, '"' + soundName + '" - ' + sender.get('name') + ' (' + sender.get('phone') + ')'];
});
