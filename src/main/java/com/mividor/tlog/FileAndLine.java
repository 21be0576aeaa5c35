/*
 * Picks one frame from a throwable's stack trace, at index depth, and records its file name and
 * line number.
 */
package com.mividor.tlog;

class FileAndLine {
	public String file = null;
	public short line = 0;

	public static FileAndLine createFromException(Throwable t, int depth) {
		FileAndLine fl = new FileAndLine();
		if (t != null) {
			StackTraceElement[] elems = t.getStackTrace();
			// With a null throwable or fewer than depth+1 frames, file stays null and line stays
			// 0; the line number is narrowed to short.
			if (elems != null && elems.length > depth) {
				StackTraceElement ste = elems[depth];
				fl.file = ste.getFileName();
				fl.line = (short) ste.getLineNumber();
			}
		}
		return fl;
	}
}
