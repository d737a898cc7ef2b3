#!/bin/sh
# The uninstaller shortcut's target: runs this installer copy in uninstall mode, in its own folder.
cd "$(dirname "$0")" || exit 1
exec java -jar installer.jar --uninstall "$@"
