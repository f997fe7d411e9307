#!/usr/bin/env python3
"""Stand-in for the secure element device (not the real element): a pseudo-terminal that answers
the 512-byte command blocks of com.meltaria.androidgsi, with RSA keys from a key file.

Usage: python3 secure_element.py LINK [KEYFILE]
LINK becomes a symlink to the device node; "ready LINK" is printed once it answers.
KEYFILE holds one key a line: label index modulus-hex private-exponent-hex.
"""
import os
import pty
import sys
import termios

BLOCK = 512
HEADER = 22
TOKEN = bytes([0x75, 0xA2, 0x30, 0xE7, 0x8D, 0xEA, 0xAB, 0x43,
               0xCA, 0xEB, 0xF7, 0x85, 0xC0, 0x7A, 0x8F, 0xD6])
OK = b"\x90\x00"
ATR = bytes([0x3B, 0xD2, 0x18, 0x00, 0x81, 0x31, 0xFE, 0x58, 0xC9, 0x01, 0x14])
MANUFACTURER = b"Stand-in SE"
# operation: (MSE:SET P2, PSO P1 P2)
OPERATIONS = {"sign": (0xB6, b"\x9E\x9A"), "decipher": (0xB8, b"\x80\x86")}


class Card:
    def __init__(self, keys):
        self.keys = keys
        self.powered = True
        self.chosen = {}

    def terminal(self, apdu):
        if len(apdu) < 4 or apdu[0] != 0x20:
            return b"\x6D\x00"
        ins = apdu[1]
        if ins in (0x11, 0x12):
            self.powered = True
            return ATR + OK
        if ins == 0x13 and apdu[3] == 0x80:
            return bytes([0x80, 0x01, 0x05 if self.powered else 0x03]) + OK
        if ins == 0x13 and apdu[3] == 0x46:
            return bytes([0x46, len(MANUFACTURER)]) + MANUFACTURER + OK
        if ins == 0x15:
            self.powered = False
            self.chosen = {}
            return OK
        return b"\x6D\x00"

    def icc(self, apdu):
        if not self.powered:
            return b"\x69\x85"
        for operation, (mse_p2, pso) in OPERATIONS.items():
            if apdu[:4] == bytes([0x00, 0x22, 0x41, mse_p2]):
                return self.select(operation, apdu[5:5 + apdu[4]] if len(apdu) > 4 else b"")
            if apdu[:4] == b"\x00\x2A" + pso:
                return self.operate(operation, apdu)
        return b"\x6D\x00"

    def select(self, operation, data):
        fields, i = {}, 0
        while i + 1 < len(data):
            fields[data[i]] = data[i + 2:i + 2 + data[i + 1]]
            i += 2 + data[i + 1]
        label = fields.get(0x83, b"").decode("latin-1")
        index = (fields.get(0x84) or b"\x00")[0]
        key = self.keys.get((label, index))
        if key is None:
            return b"\x6A\x88"
        self.chosen[operation] = key
        return OK

    def operate(self, operation, apdu):
        key = self.chosen.get(operation)
        if key is None:
            return b"\x69\x85"
        modulus, exponent = key
        size = (modulus.bit_length() + 7) // 8
        if len(apdu) < 7 or apdu[4] != 0:
            return b"\x6A\x80"
        length = int.from_bytes(apdu[5:7], "big")
        data = apdu[7:7 + length]
        if length != size or len(data) != size:
            return b"\x6A\x80"
        result = pow(int.from_bytes(data, "big"), exponent, modulus)
        return result.to_bytes(size, "big") + OK


def answer(card, block):
    direction = block[1]
    length = int.from_bytes(block[20:22], "big")
    if block[4:20] != TOKEN or HEADER + length > BLOCK or direction not in (0, 1):
        body = b"\x67\x00"
    else:
        body = block[HEADER:HEADER + length]
        body = card.terminal(body) if direction == 0 else card.icc(body)
    response = bytes([6, 0x02 if direction == 0 else 0x03, 0, 0]) + len(body).to_bytes(2, "big") + body
    return response.ljust(BLOCK, b"\x00")


def read_keys(path):
    keys = {}
    if path:
        with open(path) as f:
            for line in f:
                if line.strip():
                    label, index, modulus, exponent = line.split()
                    keys[(label, int(index))] = (int(modulus, 16), int(exponent, 16))
    return keys


def raw_mode(fd):
    mode = termios.tcgetattr(fd)
    mode[0] &= ~(termios.IGNBRK | termios.BRKINT | termios.PARMRK | termios.ISTRIP
                 | termios.INLCR | termios.IGNCR | termios.ICRNL | termios.IXON | termios.IXOFF)
    mode[1] &= ~termios.OPOST
    mode[2] = (mode[2] & ~(termios.CSIZE | termios.PARENB)) | termios.CS8
    mode[3] &= ~(termios.ECHO | termios.ECHONL | termios.ICANON | termios.ISIG | termios.IEXTEN)
    mode[6][termios.VMIN] = 1
    mode[6][termios.VTIME] = 0
    termios.tcsetattr(fd, termios.TCSANOW, mode)


def main():
    if len(sys.argv) < 2:
        sys.exit("usage: secure_element.py LINK [KEYFILE]")
    link = sys.argv[1]
    card = Card(read_keys(sys.argv[2] if len(sys.argv) > 2 else None))
    master, slave = pty.openpty()
    raw_mode(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    print("ready " + link, flush=True)
    block = b""
    while True:
        block += os.read(master, BLOCK - len(block))
        if len(block) == BLOCK:
            os.write(master, bytes(BLOCK) + answer(card, block))
            block = b""


if __name__ == "__main__":
    main()
