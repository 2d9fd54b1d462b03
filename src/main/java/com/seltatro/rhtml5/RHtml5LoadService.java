package com.seltatro.rhtml5;

/**
 * The html5 engine's libraries: LIBRARY_NAMES as downloaded into the module's jniLibs/&lt;abi&gt;
 * folder, UNPACKED_LIBRARY_NAMES (same index) as unpacked into the app's xwalkcore folder.
 */
public class RHtml5LoadService {
	public static final String[] LIBRARY_NAMES = {"xwalkcore-lite.7z"};
	/**
	 * Entry i here is the unpacked form of LIBRARY_NAMES[i]; keep both arrays the same length.
	 */
	public static final String[] UNPACKED_LIBRARY_NAMES = {"libxwalkcore.so"};
}
