#!/usr/bin/env python3
"""Writes the game's binary data files (the JAR's resources) from the plain text sources
beside this script.  Usage: mkdata.py OUTDIR  (the build runs it into
target/generated-resources/data, which is packed at the JAR's root)."""
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)


def main(out):
    os.makedirs(out, exist_ok=True)
    for name in ("gamedata", "uidata"):
        __import__(name).write(HERE, out)


if __name__ == "__main__":
    main(sys.argv[1])
