# The script of example.StateFileTrigger: the state is the content of the trigger's state file, which
# the trigger's own variable "content" (if it has one) takes too.
stateFileHandle = open(stateFile)
try:
    triggerState = stateFileHandle.read().strip()
finally:
    stateFileHandle.close()
content = triggerState
