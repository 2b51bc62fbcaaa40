#!/bin/sh
# Stand-in for the system browser: requests the page and follows its redirects, as a browser whose
# user agrees to everything would.
exec curl -sSL -o /dev/null "$1"
