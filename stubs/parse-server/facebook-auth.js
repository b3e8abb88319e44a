// Stand-in for Facebook's token check in parse-server's `facebook` auth adapter
// (server half of the Facebook sign-in stand-in): accepts authData carrying an
// `id` and an `access_token` (or `token`) without calling Facebook.
const Parse = require('parse/node').Parse;

function validateAuthData(authData) {
  if (authData && authData.id && (authData.access_token || authData.token)) {
    return Promise.resolve();
  }
  return Promise.reject(
    new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.')
  );
}

function validateAppId() {
  return Promise.resolve();
}

module.exports = { validateAuthData, validateAppId };
