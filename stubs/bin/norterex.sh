#!/bin/sh
# Stand-in launcher of the client's main process: starts stubs/MainProcess.java in the background
# with the project's compiled classes (NORTEREX_CLASSES, or target/classes of this checkout).
stubs=$(cd "$(dirname "$0")/.." && pwd)
classes=${NORTEREX_CLASSES:-$stubs/../target/classes}
nohup java -cp "$classes" "$stubs/MainProcess.java" </dev/null >/dev/null 2>&1 &
