// Stand-in for the hosted Parse service: a local parse-server on
// 127.0.0.1:1337 at /parse (PostgreSQL + PostGIS, files on disk), plus the
// Graph picture URL of the Facebook sign-in stand-in (`/<id>/picture`, reached
// through the JVM's http.proxyHost/http.proxyPort settings).
const zlib = require('zlib');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

// The files adapter keeps files under ./files of the working directory.
process.chdir(__dirname);

const PORT = 1337;
const SERVER_URL = 'http://127.0.0.1:' + PORT + '/parse';

// Solid-colour PNG, as the Graph picture answer.
function solidPng(width, height, r, g, b) {
  function chunk(type, data) {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(zlib.crc32(body));
    return Buffer.concat([len, body, crc]);
  }
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(width, 0);
  ihdr.writeUInt32BE(height, 4);
  ihdr[8] = 8; // bit depth
  ihdr[9] = 2; // RGB
  const row = Buffer.alloc(1 + width * 3);
  for (let x = 0; x < width; x++) {
    row[1 + x * 3] = r;
    row[2 + x * 3] = g;
    row[3 + x * 3] = b;
  }
  const raw = Buffer.concat(Array(height).fill(row));
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

const picture = solidPng(200, 200, 0x3b, 0x59, 0x98);

async function main() {
  const server = new ParseServer({
    appId: 'YOUR_PARSE_APP_ID',
    clientKey: 'YOUR_PARSE_CLIENT_KEY',
    masterKey: 'swapshop-local-master-key',
    databaseURI: 'postgres://swapshop:swapshop@127.0.0.1:5432/swapshop',
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    filesAdapter: new FSFilesAdapter(),
    fileUpload: {
      enableForPublic: true,
      enableForAnonymousUser: true,
      enableForAuthenticatedUser: true,
    },
    auth: { facebook: { module: require('./facebook-auth') } },
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
  });
  await server.start();

  const app = express();
  app.use('/parse', server.app);
  app.get('/:id/picture', (req, res) => {
    res.type('image/png').send(picture);
  });
  app.listen(PORT, '127.0.0.1', () => {
    console.log('parse-server running at ' + SERVER_URL);
  });
}

main().catch((err) => {
  console.error(err);
  process.exit(1);
});
