/*
 * Classifies a file name by its extension into one of the FILE_TYPE codes and offers a shortened
 * display name. The constructors compute the extension through FileBasic and store the type once.
 * Any extension not in the lists becomes FILE_TYPE_DOCUMENT. The creation date stays 0 unless the
 * two-argument constructor sets it.
 */
package com.elvotix.free;

import android.annotation.SuppressLint;

import com.elvotix.free.utils.FileBasic;

public class HiddenFile
{
	public static final int FILE_TYPE_IMAGE = 1;
	public static final int FILE_TYPE_VIDEO = 2;
	public static final int FILE_TYPE_DOCUMENT = 3;
	public static final int FILE_TYPE_AUDIO = 4;
	public static final int FILE_TYPE_DOC = 5;
	public static final int FILE_TYPE_PDF = 6;
	public static final int FILE_TYPE_TXT = 7;

	public static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "gif", "png", "bmp" };
	public static final String[] VIDEO_EXTENSIONS = { "3gp", "mp4", "mkv" };
	public static final String[] AUDIO_EXTENSIONS = { "mp3", "wav", "ogg", "flac", "wma" };
	public static final String[] DOC_EXTENSIONS = { "doc", "docx", "odt" };
	public static final String[] PDF_EXTENSIONS = { "pdf" };
	public static final String[] TXT_EXTENSIONS = { "txt" };

	private String fileName;
	private String fileExtension;
	private int fileType;

	private long creationDate = 0;

	public HiddenFile(String name)
	{
		fileName = name;
		fileExtension = FileBasic.getFileExtension(fileName);
		fileType = getFileType(fileExtension);
	}
	public HiddenFile(String name, long date)
	{
		fileName = name;
		fileExtension = FileBasic.getFileExtension(fileName);
		fileType = getFileType(fileExtension);
		creationDate = date;
	}
	/**
	 * Lowercases the token before each comparison, so JPG matches jpg; the extension lists must
	 * therefore stay lowercase. A null token throws on the first comparison.
	 */
	@SuppressLint("DefaultLocale")
	public static boolean inArray(String[] source, String token)
	{
		for (int i = 0; i < source.length; i++)
			if (source[i].equals(token.toLowerCase()))
			{
				return true;
			}
		return false;
	}
	/**
	 * Checks image, video, audio, doc, pdf and txt in that order; the first match wins and no
	 * match gives FILE_TYPE_DOCUMENT. Example: PDF gives FILE_TYPE_PDF.
	 */
	public static int getFileType(String ext)
	{
		return inArray(IMAGE_EXTENSIONS, ext) ? FILE_TYPE_IMAGE : inArray(VIDEO_EXTENSIONS, ext) ? FILE_TYPE_VIDEO : (inArray(AUDIO_EXTENSIONS, ext) ? FILE_TYPE_AUDIO : (inArray(DOC_EXTENSIONS, ext) ? FILE_TYPE_DOC : (inArray(PDF_EXTENSIONS, ext) ? FILE_TYPE_PDF : inArray(TXT_EXTENSIONS, ext) ? FILE_TYPE_TXT : FILE_TYPE_DOCUMENT)));
	}
	public int getFileType()
	{
		return fileType;
	}
	public long getCreationDate()
	{
		return creationDate;
	}
	public String getFileExtension()
	{
		return fileExtension;
	}
	public String getFileNameNoExtension()
	{
		return FileBasic.getFileNameNoExtension(fileName);
	}
	/**
	 * Names under 16 characters are returned whole. Longer ones keep the first 7 and last 2
	 * characters of the base name; for example, holiday_photo_final.jpg becomes holiday...al.jpg.
	 */
	public String getFormattedName()
	{
		if (getFileName().length() < 16) return getFileName();
		else return getFileNameNoExtension().substring(0, 7) + "..." + getFileNameNoExtension().substring(getFileNameNoExtension().length() - 2, getFileNameNoExtension().length()) + "." + getFileExtension();
	}
	public String getFileName()
	{
		return fileName;
	}
}
