// Stand-in backend for the Slangger app: configuration of the real parse-server (npm) that
// start.sh runs with `parse-server config.js` from inside data/ (files and logs land there).
const path = require('path');

module.exports = {
  appId: 'slangger',
  clientKey: 'slangger-client-key',
  masterKey: 'slangger-master-key',
  databaseURI: 'postgres://postgres@127.0.0.1:5433/slangger',
  port: 1337,
  host: '127.0.0.1',
  mountPath: '/parse',
  serverURL: 'http://localhost:1337/parse',
  publicServerURL: 'http://localhost:1337/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: { module: '@parse/fs-files-adapter' },
  fileUpload: { enableForPublic: true },
  // Lets a test seed Sound rows under the app's own fixed ids (DefaultData).
  allowCustomObjectId: true,
  // The Sound class exists from the start; clients (MyActivity) may find and update it.
  // Conversation is declared so that its members array can be queried (containsAll) on
  // PostgreSQL before the first chat exists; only the cloud functions (master key) use it.
  schema: {
    definitions: [{
      className: 'Conversation',
      fields: {
        members: { type: 'Array' }, group: { type: 'Boolean' }, name: { type: 'String' },
        image: { type: 'File' }
      },
      classLevelPermissions: {
        find: {}, get: {}, count: {}, create: {}, update: {}, delete: {}, addField: {},
        protectedFields: {}
      }
    }, {
      className: 'Sound',
      fields: { name: { type: 'String' }, image: { type: 'File' } },
      classLevelPermissions: {
        find: { '*': true }, get: { '*': true }, count: { '*': true }, update: { '*': true },
        create: {}, delete: {}, addField: {}, protectedFields: {}
      }
    }]
  },
  // Each event posted to /events/<name> is kept as an AnalyticsEvent (name, dimensions, at).
  analyticsAdapter: {
    appOpened: () => Promise.resolve({}),
    trackEvent: (pName, pBody) => new global.Parse.Object('AnalyticsEvent').save({
      name: pName,
      dimensions: (pBody && pBody.dimensions) || {},
      at: pBody && pBody.at && pBody.at.iso ? new Date(pBody.at.iso) : new Date()
    }, { useMasterKey: true }).then(() => ({}))
  }
};
