#!/usr/bin/env python3
"""Stand-in for the game's server (the real server is not part of this project and is not rebuilt).

It listens on this machine, accepts one client and sends it the messages of its scripts, in order, so the
client's handlers can be run. Standard library only.

Usage: python3 stubs/server.py SCRIPT [SCRIPT ...] [--port 8884] [--host 127.0.0.1] [--linger SECONDS]

Framing, both directions: byte opcode, int payload length (big-endian), payload.
Script: one message a line, the opcode then typed fields:
  b:<byte> s:<short> i:<int> l:<long> z:<true|false> u:<UTF string> x:<hex bytes>
  u:"two words" quotes a string with spaces; e.g.  -28 b:-123 b:1 b:1 b:1 b:1
  '#' starts a comment (quote a string that holds '#'); blank lines are skipped.
  wait <seconds>    pauses
  expect <opcode>   waits until the client has sent a message with that opcode
Every message from the client is printed as "client <opcode> <hex payload>". The server keeps
reading until the client closes, or until --linger SECONDS have passed after the script.
"""
import argparse
import shlex
import socket
import struct
import sys
import threading
import time


def utf(text):
    # Java modified UTF-8: NUL and characters outside the BMP are encoded differently.
    data = bytearray()
    for ch in text:
        c = ord(ch)
        if c > 0xFFFF:
            c -= 0x10000
            for unit in (0xD800 | (c >> 10), 0xDC00 | (c & 0x3FF)):
                data += bytes((0xE0 | (unit >> 12), 0x80 | ((unit >> 6) & 0x3F), 0x80 | (unit & 0x3F)))
        elif c == 0:
            data += b"\xc0\x80"
        else:
            data += ch.encode("utf-8")
    return struct.pack(">H", len(data)) + bytes(data)


def field(token):
    kind, _, value = token.partition(":")
    if kind == "b":
        return struct.pack(">b", int(value, 0))
    if kind == "s":
        return struct.pack(">h", int(value, 0))
    if kind == "i":
        return struct.pack(">i", int(value, 0))
    if kind == "l":
        return struct.pack(">q", int(value, 0))
    if kind == "z":
        return b"\x01" if value == "true" else b"\x00"
    if kind == "u":
        return utf(value)
    if kind == "x":
        return bytes.fromhex(value)
    raise ValueError("unknown field " + token)


class Client:
    def __init__(self, sock):
        self.sock = sock
        self.seen = []
        self.closed = False
        self.cond = threading.Condition()

    def read_exact(self, n):
        data = b""
        while len(data) < n:
            chunk = self.sock.recv(n - len(data))
            if not chunk:
                raise EOFError
            data += chunk
        return data

    def reader(self):
        try:
            while True:
                opcode, length = struct.unpack(">bi", self.read_exact(5))
                payload = self.read_exact(length)
                print("client %d %s" % (opcode, payload.hex()), flush=True)
                with self.cond:
                    self.seen.append(opcode)
                    self.cond.notify_all()
        except (EOFError, OSError):
            pass
        with self.cond:
            self.closed = True
            self.cond.notify_all()

    def expect(self, opcode):
        with self.cond:
            while opcode not in self.seen and not self.closed:
                self.cond.wait()
            if opcode in self.seen:
                self.seen.remove(opcode)
                return True
            return False

    def send(self, opcode, payload):
        self.sock.sendall(struct.pack(">bi", opcode, len(payload)) + payload)


def main():
    parser = argparse.ArgumentParser(description="stand-in game server")
    parser.add_argument("script", nargs="+")
    parser.add_argument("--port", type=int, default=8884)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--linger", type=float, default=None)
    args = parser.parse_args()
    lines = []
    for name in args.script:
        with open(name, encoding="utf-8") as f:
            lines += [(name, number, line) for number, line in enumerate(f.read().splitlines(), 1)]

    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind((args.host, args.port))
    server.listen(1)
    print("listening %s:%d" % (args.host, args.port), flush=True)
    sock, _ = server.accept()
    server.close()
    client = Client(sock)
    thread = threading.Thread(target=client.reader, daemon=True)
    thread.start()

    for name, number, line in lines:
        words = shlex.split(line, comments=True)
        if not words:
            continue
        if words[0] == "wait":
            time.sleep(float(words[1]))
        elif words[0] == "expect":
            if not client.expect(int(words[1])):
                print("client closed before sending %s" % words[1], flush=True)
                break
        else:
            try:
                payload = b"".join(field(t) for t in words[1:])
                client.send(int(words[0]), payload)
            except (ValueError, struct.error) as e:
                sys.exit("%s:%d: %s" % (name, number, e))
            except OSError:
                print("client closed", flush=True)
                break

    thread.join(args.linger)
    sock.close()


if __name__ == "__main__":
    main()
