#!/usr/bin/env python3
# A plain stand-in for Couchbase Server, used to run this program on machines where the server can't
# be installed; it is not a replacement for it. One node, data service only: the memcached binary
# protocol as far as the Java SDK and its transactions call it, SCRAM-SHA512 for one user, documents
# held in memory, every vbucket on this node. Other commands get the protocol's "unknown command".
# Usage: python3 stubs/couchbase.py USER PASSWORD BUCKET [PORT]
import base64, copy, hashlib, hmac, json, os, socketserver, struct, sys, threading, time

USER, PASSWORD, BUCKET = sys.argv[1:4]
PORT = int(sys.argv[4]) if len(sys.argv) > 4 else 11210
HEADER = '>BBHBBHIIQ'
FEATURES = {0x06, 0x08, 0x10, 0x11, 0x15, 0x17}  # xattr, select bucket, alt request, sync writes, vattr, create as deleted
docs, lock, last_cas = {}, threading.Lock(), [0]


class Fail(Exception):
    pass


def config(bucket):
    c = {'rev': 1, 'nodesExt': [{'hostname': 'localhost', 'thisNode': True, 'services': {'kv': PORT, 'mgmt': 8091}}]}
    if bucket:
        c.update(name=bucket, nodeLocator='vbucket', nodes=[{'hostname': 'localhost:8091', 'ports': {'direct': PORT}}],
                 bucketCapabilities=['xattr', 'durableWrite', 'tombstonedUserXAttrs'],
                 vBucketServerMap={'hashAlgorithm': 'CRC', 'numReplicas': 0, 'serverList': ['localhost:%d' % PORT],
                                   'vBucketMap': [[0]] * 1024})
    return json.dumps(c).encode()


def crc32c(data):
    c = 0xffffffff
    for b in data:
        c ^= b
        for _ in range(8):
            c = c >> 1 ^ (0x82f63b78 & -(c & 1))
    return c ^ 0xffffffff


def cas_hex(cas):
    return '0x' + struct.pack('<Q', cas).hex()


def walk(root, path, create=False):
    parts = path.split('.')
    for part in parts[:-1]:
        if create and part not in root:
            root[part] = {}
        if not isinstance(root.get(part), dict):
            raise Fail(0xc0)  # path does not exist
        root = root[part]
    return root, parts[-1]


def specs(val, mutation):
    while val:
        op, flags, plen = struct.unpack('>BBH', val[:4])
        vlen, start = struct.unpack('>I', val[4:8])[0] if mutation else 0, 8 if mutation else 4
        yield op, flags, val[start:start + plen].decode(), val[start + plen:start + plen + vlen]
        val = val[start + plen + vlen:]


def lookup(doc, op, flags, path):
    if op != 0xc5 or not flags & 0x04:  # only xattr gets are served
        raise Fail(0x81)
    parent, last = walk(dict(doc['xattrs'], **{'$vbucket': {'HLC': {'now': str(int(time.time())), 'mode': 'real'}}}), path)
    if last not in parent:
        raise Fail(0xc0)
    return json.dumps(parent[last]).encode()


def mutate(doc, op, flags, path, value, macros):
    if op == 0x01 and not path:
        doc['value'] = value
        return
    if op not in (0xc7, 0xc8, 0xc9) or not flags & 0x04:  # only xattr dict add, upsert and delete are served
        raise Fail(0x81)
    parent, last = walk(doc['xattrs'], path, flags & 0x01)
    if op == 0xc7 and last in parent:
        raise Fail(0xc9)  # path already exists
    if op == 0xc9 and last not in parent:
        raise Fail(0xc0)
    if op == 0xc9:
        del parent[last]
    else:
        parent[last] = json.loads(value)
        if flags & 0x10:
            macros.append((parent, last))


class Connection(socketserver.BaseRequestHandler):
    def handle(self):
        self.bucket = self.user = None
        stream = self.request.makefile('rb')
        while len(header := stream.read(24)) == 24:
            magic, op, keylen, extlen, _, _, bodylen, opaque, cas = struct.unpack(HEADER, header)
            body = stream.read(bodylen)
            framelen = keylen >> 8 if magic == 0x08 else 0  # durability frames are met by this one node
            keylen = keylen & 0xff if magic == 0x08 else keylen
            ext, key, val = body[framelen:framelen + extlen], body[framelen + extlen:][:keylen], body[framelen + extlen + keylen:]
            with lock:
                try:
                    status, rext, rval, rcas = self.command(op, ext, key, val, cas)
                except Fail as f:
                    status, rext, rval, rcas = f.args[0], b'', (f.args[1:] or [b''])[0], 0
            self.request.sendall(struct.pack(HEADER, 0x81, op, 0, len(rext), 0, status, len(rext) + len(rval),
                                             opaque, rcas) + rext + rval)

    def command(self, op, ext, key, val, cas):
        if op == 0x1f:
            agreed = [f for f in struct.unpack('>%dH' % (len(val) // 2), val) if f in FEATURES]
            return 0, b'', struct.pack('>%dH' % len(agreed), *agreed), 0
        if op == 0x20:
            return 0, b'', b'SCRAM-SHA512', 0
        if op in (0x21, 0x22):
            return self.sasl(op, val)
        if op == 0x89:
            if self.user != USER or key.decode() != BUCKET:
                raise Fail(0x24)  # no access
            self.bucket = BUCKET
            return 0, b'', b'', 0
        if op == 0xb5:
            return 0, b'', config(self.bucket), 0
        if op not in (0x00, 0x02, 0xd0, 0xd1):
            raise Fail(0x81)
        if not self.bucket:
            raise Fail(0x24)
        doc = docs.get((self.bucket, key))
        if op == 0x00:
            if not doc or doc['deleted']:
                raise Fail(0x01)  # not found
            return 0, struct.pack('>I', doc['flags']), doc['value'], doc['cas']
        if op == 0xd0:
            return self.lookup_in(doc, ext, val)
        if cas and (not doc or doc['cas'] != cas):
            raise Fail(0x02 if doc else 0x01)
        new = copy.deepcopy(doc) if doc else {'value': b'', 'flags': 0, 'deleted': False, 'xattrs': {}}
        last_cas[0] = new['cas'] = max(last_cas[0] + 1, time.time_ns())
        if op == 0xd1:
            self.mutate_in(doc, new, ext, val)
        elif doc and not doc['deleted']:
            raise Fail(0x02)  # exists
        else:  # an insert over a deleted document keeps only its system xattrs
            new.update(value=val, flags=struct.unpack('>I', ext[:4])[0], deleted=False,
                       xattrs={k: v for k, v in new['xattrs'].items() if k[0] == '_'})
        docs[(self.bucket, key)] = new
        print('stored %s/%s%s %s' % (self.bucket, key.decode(), ' (deleted)' if new['deleted'] else '',
                                     new['value'].decode(errors='replace')), flush=True)
        return 0, b'', b'', new['cas']

    def lookup_in(self, doc, ext, val):
        if not doc or doc['deleted'] and not (ext and ext[0] & 0x04):  # access deleted
            raise Fail(0x01)
        out, failed = b'', False
        for op, flags, path, _ in specs(val, False):
            try:
                status, value = 0, lookup(doc, op, flags, path)
            except Fail as f:
                status, value, failed = f.args[0], b'', True
            out += struct.pack('>HI', status, len(value)) + value
        return [[0, 0xcc], [0xcd, 0xd3]][doc['deleted']][failed], b'', out, doc['cas']

    def mutate_in(self, doc, new, ext, val):
        flags = ext[-1] if len(ext) in (1, 5) else 0
        if not doc or doc['deleted'] and not flags & 0x04:
            if not flags & 0x03:  # neither create nor add
                raise Fail(0x01)
            new.update(value=b'', flags=0, deleted=bool(flags & 0x08), xattrs={})
        elif flags & 0x02 and not doc['deleted']:
            raise Fail(0x02)
        macros = []
        for index, (op, pflags, path, value) in enumerate(specs(val, True)):
            try:
                mutate(new, op, pflags, path, value, macros)
            except Fail as f:
                raise Fail(0xcc, struct.pack('>BH', index, f.args[0]))
        for parent, last in macros:
            parent[last] = {'${Mutation.CAS}': cas_hex(new['cas']),
                            '${Mutation.value_crc32c}': '0x%08x' % crc32c(new['value'])}[parent[last]]

    def sasl(self, op, val):
        if op == 0x21:
            self.first = val.decode()[3:]
            attrs = dict(p.split('=', 1) for p in self.first.split(','))
            self.salt, self.nonce = os.urandom(16), attrs['r'] + base64.b64encode(os.urandom(18)).decode()
            self.name, self.server_first = attrs['n'], 'r=%s,s=%s,i=4096' % (self.nonce, base64.b64encode(self.salt).decode())
            return 0x21, b'', self.server_first.encode(), 0
        bare, proof = val.decode().rsplit(',p=', 1)
        salted = hashlib.pbkdf2_hmac('sha512', PASSWORD.encode(), self.salt, 4096)
        message = ('%s,%s,%s' % (self.first, self.server_first, bare)).encode()
        client_key = hmac.digest(salted, b'Client Key', 'sha512')
        signature = hmac.digest(hashlib.sha512(client_key).digest(), message, 'sha512')
        if self.name != USER or not bare.endswith('r=' + self.nonce) or \
                base64.b64decode(proof) != bytes(a ^ b for a, b in zip(client_key, signature)):
            raise Fail(0x20)  # authentication failed
        self.user = USER
        return 0, b'', b'v=' + base64.b64encode(hmac.digest(hmac.digest(salted, b'Server Key', 'sha512'), message, 'sha512')), 0


socketserver.ThreadingTCPServer.allow_reuse_address = socketserver.ThreadingTCPServer.daemon_threads = True
socketserver.ThreadingTCPServer(('localhost', PORT), Connection).serve_forever()
