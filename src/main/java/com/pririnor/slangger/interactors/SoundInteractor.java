/*
 * Stores sounds and the packs that group them in Realm, and lists sounds pack by pack. getSounds
 * walks packs by ascending order field and appends each pack's sounds, then getSoundPacks regroups
 * that flat list into a map keyed by pack name. savePack returns the stored pack, which saveSound
 * takes to link a sound to it.
 */
package com.pririnor.slangger.interactors;

import android.content.Context;

import com.pririnor.slangger.entities.Sound;
import com.pririnor.slangger.entities.SoundPack;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SoundInteractor {

    private static final String ID_FIELD_NAME = "id";
    private static final String PACK_ID_FIELD_NAME = "pack.id";
    private static final String ORDER_FIELD_NAME = "order";
    public static final String VISIBLE_IN_KEYBOARD_FIELD_NAME = "visibleInKeyboard";


    public static Sound getSound(Context pContext, String pId) {
        Realm realm = Realm.getInstance(pContext);
        // Null when no sound has this id; MessageInteractor then stores that null as the message's
        // sound.
        return realm.where(Sound.class).equalTo(ID_FIELD_NAME, pId).findFirst();
    }

    public static void saveSound(Context pContext, String pId, String pName, SoundPack pPack, boolean pVisibleInKeyboard) {
        Realm realm = Realm.getInstance(pContext);
        realm.beginTransaction();
        // Creates a new row on every call, with no check for an existing id. A null pPack leaves
        // the sound without a pack, which keeps it out of getSounds.
        Sound sound = realm.createObject(Sound.class);
        sound.setId(pId);
        sound.setName(pName);
        if (pPack != null) {
            sound.setPack(pPack);
        }
        sound.setVisibleInKeyboard(pVisibleInKeyboard);
        realm.commitTransaction();
    }

    public static ArrayList<Sound> getSounds(Context pContext) {
        ArrayList<Sound> sounds = new ArrayList<>();
        Realm realm = Realm.getInstance(pContext);
        // Packs sort ascending by order. Sounds within a pack come in query order, and sounds with
        // no pack never appear.
        RealmResults<SoundPack> soundPacksRealm = realm.where(SoundPack.class).findAllSorted(ORDER_FIELD_NAME);
        for (SoundPack soundPack:soundPacksRealm) {
            RealmResults<Sound> soundsRealm = realm.where(Sound.class).equalTo(PACK_ID_FIELD_NAME, soundPack.getId()).findAll();
            for (Sound sound:soundsRealm) {
                sounds.add(sound);
            }
        }
        return sounds;
    }

    public static SoundPack savePack(Context pContext, String pId, String pName, int pOrder) {
        Realm realm = Realm.getInstance(pContext);
        realm.beginTransaction();
        // Creates a new row on every call and returns the stored pack.
        SoundPack pack = realm.createObject(SoundPack.class);
        pack.setId(pId);
        pack.setName(pName);
        pack.setOrder(pOrder);
        realm.commitTransaction();
        return pack;
    }

    public static LinkedHashMap<String, ArrayList<Sound>> getSoundPacks(Context pContext) {
        LinkedHashMap<String, ArrayList<Sound>> soundPacks = new LinkedHashMap<>();
        ArrayList<Sound> soundsRealm = SoundInteractor.getSounds(pContext);
        // The linked map keeps packs in first-seen order, which follows pack order from getSounds.
        // Packs sharing a name merge into one list, and packs without sounds get no entry.
        for (Sound sound:soundsRealm) {
            if (!soundPacks.containsKey(sound.getPack().getName())) {
                soundPacks.put(sound.getPack().getName(), new ArrayList<Sound>());
            }
            soundPacks.get(sound.getPack().getName()).add(sound);
        }
        return soundPacks;
    }

}
