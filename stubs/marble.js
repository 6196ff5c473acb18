// Stand-in for the Marble AML server (not the real one): decisions and ingestion in memory, on 127.0.0.1 only.
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const props = {};
for (const line of fs.readFileSync(path.join(__dirname, '../src/main/resources/marble.properties'), 'utf8').split('\n')) {
  const m = line.match(/^\s*([^#=\s]+)\s*=\s*(.*?)\s*$/);
  if (m) props[m[1]] = m[2];
}
const port = Number(new URL(props['aml.baseUrl']).port) || 80;
const ingested = {}; // object_type -> object_id -> object

function decide(trigger) {
  const last = (ingested.events || {})[trigger.object_id];
  return !last || last.device_fingerprint !== trigger.device_fingerprint
    ? { outcome: 'review', score: 10 } : { outcome: 'approve', score: 0 };
}

function handle(req, body) {
  if (req.method !== 'POST') return [404, { error: 'not found' }];
  if (req.headers['x-api-key'] !== props['aml.apiKey']) return [401, { error: 'invalid api key' }];
  const ingestion = req.url.match(/^\/ingestion\/([^/]+)$/);
  if (req.url === '/decisions') {
    const trigger = body.trigger_object;
    if (body.scenario_id !== props['aml.model.scenarioId'] || !trigger || !trigger.object_id) {
      return [400, { error: 'invalid decision request' }];
    }
    return [200, { id: crypto.randomUUID(), created_at: new Date().toISOString(),
      scenario_id: body.scenario_id, ...decide(trigger), trigger_object: trigger }];
  }
  if (ingestion) {
    if (!body.object_id) return [400, { error: 'object_id missing' }];
    (ingested[ingestion[1]] = ingested[ingestion[1]] || {})[body.object_id] = body;
    return [201, { object_type: ingestion[1], object_id: body.object_id }];
  }
  return [404, { error: 'not found' }];
}

http.createServer((req, res) => {
  let data = '';
  req.on('data', (chunk) => { data += chunk; });
  req.on('end', () => {
    let answer;
    try {
      answer = handle(req, data ? JSON.parse(data) : {});
    } catch (e) {
      answer = [400, { error: 'invalid json' }];
    }
    console.log(`${req.method} ${req.url} ${data} -> ${answer[0]} ${JSON.stringify(answer[1])}`);
    res.writeHead(answer[0], { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer[1]));
  });
}).listen(port, '127.0.0.1', () => console.log(`Marble stand-in on http://127.0.0.1:${port}`));
