/*
 * Lists each kind of Message that the messengers exchange; every Message carries one of these
 * constants in its type field, next to an untyped payload object.
 */
package solvivex.messenger;

/**
 * Java serializes enum constants by name inside each Message, so renaming a constant breaks
 * exchange between differently built ends, while adding one does not.
 */
public enum MessageTypes {
	chatMessage, configQuery, configResult, configUpdate, downloadAdd, downloadCancel, 
	downloadQuery, downloadResult, downloadRemoveOld, downloadResume, downloadStop, 
	downloadUpdate, downloadBlockUpdate, knownClientQuery, knownClientResult, 
	knownClientDiscovery, knownClientRemove, logMessage, searchCommentsQuery, 
	searchCommentsResult, searchFileNameQuery, searchFileNameResult, searchQuery, 
	searchResult, sharedQuery, sharedResult, sharedRemove, sharedUpdate, start, 
	status, stop, uploadAdd, uploadQuery, uploadRemove, uploadResult,
	uploadBlockUpdate, statsDown, statsUp,
	clientSeeFiles
}
