/*
 * Declares four callbacks that take log text, a progress value with tooltip, completed and total
 * counts, or plain text.
 */
package com.valdetro;

public interface IUserInterface {

	void writeLog(String msg);
	void SetProgress(int progressValue, String toolTipText);
	void CalculateAndUpdateDownloadingPercentage(long completedValue, long totalValue, String toolTipText);
	void SetText(String text);
}
