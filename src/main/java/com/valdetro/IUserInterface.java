/*
 * Callbacks for sending log text, progress values with labels, download length figures with a hash
 * string, and plain text to a user interface.
 */
package com.valdetro;

public interface IUserInterface {

	void writeLog(String string);
	void SetProgress(int value, String progress);
	void CalculateAndUpdateDownloadingPercentage(long fileLength, long lenghtOfFile, String hashText);
	void SetText(String string);
}
