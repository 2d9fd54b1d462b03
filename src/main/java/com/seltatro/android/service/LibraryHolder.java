/*
 * Parcelable carrier of three strings (library name, URL and parent) that can be written to a
 * Parcel and rebuilt from one. Its getters and setters read and replace the fields directly.
 */
package com.seltatro.android.service;

import android.os.Parcel;
import android.os.Parcelable;

public class LibraryHolder implements Parcelable {
	/**
	 * The framework uses this to rebuild instances. newArray only allocates, so its entries start
	 * as null.
	 */
	public static final Creator<LibraryHolder> CREATOR = new Creator<LibraryHolder>() {
		@Override
		public LibraryHolder createFromParcel(Parcel parcel) {
			return new LibraryHolder(parcel);
		}

		@Override
		public LibraryHolder[] newArray(int size) {
			return new LibraryHolder[size];
		}
	};

	/**
	 * Reads fields in the same order writeToParcel writes them: name, URL, parent. Reordering
	 * either side silently swaps values.
	 */
	private LibraryHolder(Parcel parcel) {
		this.libraryName = parcel.readString();
		this.libraryUrl = parcel.readString();
		this.parent = parcel.readString();
	}

	public LibraryHolder(String libraryName, String libraryUrl, String parent) {
		this.libraryName = libraryName;
		this.libraryUrl = libraryUrl;
		this.parent = parent;
	}

	private String libraryName;
	private String libraryUrl;
	private String parent;

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	public String getLibraryUrl() {
		return libraryUrl;
	}

	public void setLibraryUrl(String libraryUrl) {
		this.libraryUrl = libraryUrl;
	}

	@Override
	public int describeContents() {
		// Zero means the contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		// writeString accepts null, and the reading side gets null back.
		parcel.writeString(this.libraryName);
		parcel.writeString(this.libraryUrl);
		parcel.writeString(this.parent);
	}
}
