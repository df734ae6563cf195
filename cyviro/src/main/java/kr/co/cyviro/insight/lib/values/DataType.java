/*
 * Seven document sections, each tied to a fixed queue-file prefix that starts with '/' and is set
 * once in the constructor.
 */
package kr.co.cyviro.insight.lib.values;

/**
 * Sections of a document. toString() (the constant's name) is the section's key in the document
 * JSON; getFilePrefix() names the queue file of the records written for that section.
 */
public enum DataType {
	TYPE_SESSION("/SESSION_FILE"),
	TYPE_GOAL("/GOAL_FILE"),
	TYPE_PAGES("/PAGES_FILE"),
	TYPE_CLICK("/CLICK_FILE"),
	TYPE_REVENUE("/REVENUE_FILE"),
	TYPE_PUSH("/PUSH_FILE"),
	TYPE_POSTBACK("/POSTBACK_FILE");

	private final String filePrefix;

	DataType(String filePrefix) {
		this.filePrefix = filePrefix;
	}

	/**
	 * Queue files are files/cyviro/&lt;prefix&gt;&lt;documentId&gt;.CyviRo, the names DocumentManager reads.
	 */
	public String getFilePrefix() {
		return filePrefix;
	}
}
