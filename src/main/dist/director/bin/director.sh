#!/bin/sh
# The example product's director launcher: shows the settings that the installer wrote.
cd "$(dirname "$0")/.." || exit 1
cat conf/director.json
