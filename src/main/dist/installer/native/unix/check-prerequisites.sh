#!/bin/sh
# Start action of the example install: the product runs on Java, so a java command must be found.
if command -v java >/dev/null 2>&1; then
    exit 0
fi
echo "java was not found on the PATH" >&2
exit 2
