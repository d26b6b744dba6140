# Stand-in for the terminal's shell integration artifact (fleet-terminal-rc), zsh part: the
# terminal starts zsh with ZDOTDIR pointing here. Gives zsh back the user's ZDOTDIR, so that it
# reads the user's own startup files after this one, reads the user's .zshenv, and reports each
# command line to the terminal with OSC 133 marks, which the back end turns into
# ExecutionUnitBegin / ExecutionUnitComplete:
#   ESC ] 133 ; C ; <command> BEL    the command starts
#   ESC ] 133 ; D ; <exit code> BEL  the command has finished
if [[ -n "$_INTELLIJ_ORIGINAL_ZDOTDIR" ]]; then
  ZDOTDIR="$_INTELLIJ_ORIGINAL_ZDOTDIR"
  unset _INTELLIJ_ORIGINAL_ZDOTDIR
else
  unset ZDOTDIR
fi
[[ -f "${ZDOTDIR:-$HOME}/.zshenv" ]] && source "${ZDOTDIR:-$HOME}/.zshenv"

__fleet_preexec() {
  __fleet_running=1
  printf '\033]133;C;%s\007' "$1"
}

__fleet_precmd() {
  local exit_code=$?
  [[ -n "$__fleet_running" ]] && printf '\033]133;D;%s\007' "$exit_code"
  __fleet_running=
}

autoload -Uz add-zsh-hook
add-zsh-hook preexec __fleet_preexec
add-zsh-hook precmd __fleet_precmd
