#!/usr/bin/env python3
"""Stand-in for the NU32v2 motor-control board, a device this machine lacks.

Not the board's firmware: a plain program that answers the sketch's commands with values that
it computes from each command's own numbers, through a pseudo-terminal that the sketch lists
as a serial port. Run as root (the link goes into /dev):

    python3 stubs/nu32v2_board.py [/dev/ttyACM9]

It reads '\r'-ended lines "<cmd> 5 * n motion... * n time... * n icontrol... * n user... *
n motioncontrol... * " and writes '\n'-ended "<tag> <value>" lines, paced as a 115200 baud
wire would carry them. When its standard input is not a terminal, each line read there goes
out as it is, as the board's own code might print it.
"""
import itertools
import os
import signal
import sys
import threading
import time
import tty

BAUD = 115200
MAXARRAYSIZE = 3500
HI_SAMPLES = 1500  # 10 kHz current samples per I tuning run


def parse(line):
    """Returns the command number and its five number groups."""
    fields = line.split()
    groups, i = [], 2
    for _ in range(int(fields[1])):
        n = int(fields[i + 1])
        groups.append([float(v) for v in fields[i + 2:i + 2 + n]])
        i += 2 + n
    return int(fields[0]), groups


def first(values):
    return values[0] if values else 0.0


def reference(motion, times):
    """Position per 200 Hz sample: each motion entry is added to the velocity once a sample for
    its time entry, then the last entry until the velocity is back to zero."""
    ref, v, x = [], 0.0, 0.0
    for m, t in zip(motion, times):
        for _ in range(int(t)):
            v += m
            x += v
            ref.append(x)
    last = motion[-1] if motion else 0.0
    s = 1.0 if v > 0 else -1.0
    while v * s > 0 and len(ref) < MAXARRAYSIZE:
        v += last
        x += v
        ref.append(x)
    return ref[:MAXARRAYSIZE]


def control(motion, times, kp):
    """Simulated motor under a proportional position gain: the current asked is kp times the
    error, the current obtained follows it with a lag, and the position integrates it."""
    pr = reference(motion, times)
    pa, ir, ia = [], [], []
    pos = cur = 0.0
    for r in pr:
        asked = kp * (r - pos)
        cur += 0.5 * (asked - cur)
        pos += 0.01 * cur
        pa.append(pos)
        ir.append(asked)
        ia.append(cur)
    error = sum(abs(r - a) for r, a in zip(pr, pa)) / len(pr) if pr else 0.0
    return pr, pa, ir, ia, error


def tuning(kp):
    """10 kHz square-wave reference current and the simulated current: the driver inverts, so a
    negative gain closes the loop; the duty cycle is limited to +-100 percent."""
    hr, ha, cur = [], [], 0.0
    for k in range(HI_SAMPLES):
        ref = 200.0 if (k // 250) % 2 == 0 else -200.0
        duty = max(-100.0, min(100.0, kp * (ref - cur)))
        cur += 0.3 * (-30.0 * duty - cur)
        hr.append(ref)
        ha.append(cur)
    return hr, ha


def answer(line):
    """The lines the board sends back for one command line."""
    cmd, (motion, times, icontrol, user, motioncontrol) = parse(line)
    out = []
    if cmd == 0:
        pr, pa, ir, ia, error = control(motion, times, first(motioncontrol))
        out += ["pl %d" % len(pr)] + ["pr %f" % v for v in pr] + ["pa %f" % v for v in pa]
        out += ["il %d" % len(ir)] + ["ir %f" % v for v in ir] + ["ia %f" % v for v in ia]
        out += ["ss %.3f" % error, "mm Control done"]
    elif cmd == 1:
        hr, ha = tuning(first(icontrol))
        out += ["hl %d" % len(hr)] + ["hr %f" % v for v in hr] + ["ha %f" % v for v in ha]
        out += ["mm I tuning done"]
    elif cmd == 2:
        sums = itertools.accumulate(user)
        out += ["ul %d" % len(user)] + ["ua %f" % v for v in user] + ["ur %f" % v for v in sums]
        out += ["mm User code done"]
    else:
        out += ["mm Unknown command %d" % cmd]
    return out


def send(master, line):
    """Writes one '\n'-ended line and waits as long as the wire takes to carry it."""
    data = (line + "\n").encode()
    os.write(master, data)
    time.sleep(len(data) * 10.0 / BAUD)


def forward(master):
    for line in sys.stdin:
        send(master, line.rstrip("\n"))


def main():
    link = sys.argv[1] if len(sys.argv) > 1 else "/dev/ttyACM9"
    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.islink(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("NU32v2 stand-in on %s" % link, flush=True)
    if not sys.stdin.isatty():
        threading.Thread(target=forward, args=(master,), daemon=True).start()
    pending = b""
    try:
        while True:
            pending += os.read(master, 4096)
            while b"\r" in pending:
                line, pending = pending.split(b"\r", 1)
                if not line.strip():
                    continue
                for reply in answer(line.decode("ascii", "replace")):
                    send(master, reply)
    finally:
        os.remove(link)


if __name__ == "__main__":
    main()
