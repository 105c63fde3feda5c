// Stand-in for the Dadar server (README). Records every JSON POST (Bearer token needed) and every
// socket.io event and returns them at GET /received; POST /offers emits "dadar:offer" to every
// connected socket, as the dispatcher would.
const http = require('http');
const { Server } = require('socket.io');

const received = [];
const reply = (res, status, body) => {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
};

const server = http.createServer((req, res) => {
  let text = '';
  req.on('data', (chunk) => (text += chunk));
  req.on('end', () => {
    if (req.method === 'GET' && req.url === '/received') return reply(res, 200, received);
    if (req.method === 'POST' && req.url === '/offers') {
      io.emit('dadar:offer', JSON.parse(text));
      return reply(res, 200, { ok: true });
    }
    const token = /^Bearer (.+)$/.exec(req.headers.authorization || '')?.[1];
    if (!token) return reply(res, 401, { error: 'unauthorized' });
    received.push({ path: req.url, token, body: text ? JSON.parse(text) : null, time: Date.now() });
    reply(res, 200, { ok: true });
  });
});

const io = new Server(server);
io.use((socket, next) => (socket.handshake.auth.token ? next() : next(new Error('unauthorized'))));
io.on('connection', (socket) => {
  socket.onAny((event, body) => {
    received.push({ event, token: socket.handshake.auth.token, body, time: Date.now() });
  });
});

server.listen(Number(process.env.PORT), '127.0.0.1');
