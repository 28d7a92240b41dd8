#!/usr/bin/env bash
# masthead-exchange.sh - the host helper for Masthead's writer.mode: exchange.
#
# Masthead puts each prompt in <data>/ai/requests/<id>.txt, where <id> is
# <date>-t<timeout seconds>-<16 hex>, and waits for <data>/ai/responses/<id>.txt (the answer)
# or <id>.err (why there is none). This helper watches requests/, runs each new request through
# an AI command-line client (the prompt on its standard input, the answer on its standard
# output) within the request's timeout, and writes the answer whole, by rename, or the .err.
#
# Usage: masthead-exchange.sh <plugin data folder> [command [arg...]]
#   The command is the arguments after the folder; else MASTHEAD_EXCHANGE_COMMAND, run as a
#   shell command line; else writer.command's default:
#   claude -p --tools "" --strict-mcp-config --no-session-persistence --output-format text
# Run it as the server's user, or as a user in the group of <data>/ai/requests. Ctrl-C stops it.

set -u
shopt -s nullglob

data=${1:?usage: masthead-exchange.sh <plugin data folder> [command [arg...]]}
shift
requests="$data/ai/requests"
responses="$data/ai/responses"
if (($#)); then
  command=("$@")
elif [[ -n ${MASTHEAD_EXCHANGE_COMMAND:-} ]]; then
  command=(bash -c "$MASTHEAD_EXCHANGE_COMMAND")
else
  command=(claude -p --tools "" --strict-mcp-config --no-session-persistence --output-format text)
fi
max=204800 # the largest answer Masthead reads
umask 027

# Moves a finished temp file into responses/ as <id>.<ext>, readable by the group of responses/.
# Nothing is placed once Masthead has given up on the request (it deleted it).
place() { # temp id ext
  chgrp --reference="$responses" "$1" 2>/dev/null
  if [[ -f $requests/$2.txt ]]; then
    mv -f "$1" "$responses/$2.$3"
  else
    rm -f "$1"
  fi
}

fail() { # id reason
  local temp="$responses/.$1.err.part"
  printf '%s\n' "$2" >"$temp"
  place "$temp" "$1" err
  echo "$(date '+%F %T') $1: failed: $2"
}

answer() { # request file
  local request=$1 id secs placed left out errors rc
  id=${request##*/}
  id=${id%.txt}
  secs=${id#*-t}
  secs=${secs%%-*}
  [[ $secs =~ ^[0-9]+$ ]] || secs=300
  # The timeout counts from when the request was placed; a request already gone is skipped.
  placed=$(stat -c %Y "$request" 2>/dev/null) || return
  left=$((secs - ($(date +%s) - placed)))
  if ((left < 1)); then
    fail "$id" "the request's ${secs}s ran out before the helper got to it"
    return
  fi
  out="$responses/.$id.txt.part"
  errors="$responses/.$id.stderr.part"
  timeout -k 5 "$left" "${command[@]}" <"$request" >"$out" 2>"$errors"
  rc=$?
  if ((rc == 124 || rc == 137)); then
    fail "$id" "the command ($(basename "${command[0]}")) took longer than ${left}s"
  elif ((rc != 0)); then
    fail "$id" "the command ($(basename "${command[0]}")) exited with code $rc: $(head -c 300 "$errors" | tr '\n' ' ')"
  elif (($(stat -c %s "$out") > max)); then
    fail "$id" "the answer is larger than $max bytes"
  elif ! grep -q '[^[:space:]]' "$out"; then
    fail "$id" "the command printed nothing"
  else
    place "$out" "$id" txt
    echo "$(date '+%F %T') $id: answered"
  fi
  rm -f "$out" "$errors"
}

echo "Watching $requests (command: ${command[*]})"
while :; do
  for request in "$requests"/*.txt; do
    name=${request##*/}
    # Only Masthead's own request names, regular files (no symlinks), not answered yet.
    [[ $name =~ ^[a-z0-9-]{8,64}\.txt$ && -f $request && ! -L $request ]] || continue
    [[ -e $responses/$name || -e $responses/${name%.txt}.err ]] && continue
    answer "$request"
  done
  sleep 1
done
