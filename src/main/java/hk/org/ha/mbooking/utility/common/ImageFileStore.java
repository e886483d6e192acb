/*
 * Maps six document slots, numbered 1 to 6 or named by an image key, to two kinds of file under an
 * app-private "mbooking" folder: a .jpg image in the folder itself and a stored copy named s1.ha
 * to s6.ha in its "data" subfolder. The constructors that take a Context set the folder through
 * initDirectory; the no-argument one leaves it unset until initDirectory is called. selectImage
 * fills the name and extension that getImageFile joins. The copy, delete and token methods each
 * rebuild their paths from the folder on every call.
 */
package hk.org.ha.mbooking.utility.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image file operation helper for Mobile Booking app
 */
public class ImageFileStore {
	/**
	 * Root for every path built here; the image files sit directly in it and the .ha copies sit in
	 * its data subfolder.
	 */
	private File directory;
	private String imageName;
	private String imageExtension;
	private String dataFolder = "/data";
	private String fileExtension = ".ha";
	
	public ImageFileStore() {
	}
	
	public ImageFileStore(int selectedImageId, Context context)
	{
		initDirectory(context);
		selectImage(selectedImageId);
	}
	
	public ImageFileStore(Context context)
	{
		initDirectory(context);
	}
	
	public File getDirectory() {
		return directory;
	}
	
	/**
	 * Slot 3 gives "s3.ha"; any id outside 1 to 6 gives "error.data", so callers still get a path,
	 * but it names no slot file.
	 */
	public String getFileName(int imageId)
	{
		switch (imageId){
		case 1: return "s1"+fileExtension;
		case 2: return "s2"+fileExtension;
		case 3: return "s3"+fileExtension;
		case 4: return "s4"+fileExtension;
		case 5: return "s5"+fileExtension;
		case 6: return "s6"+fileExtension;
		default: return "error.data";
		}
	}
	
	/**
	 * Same mapping keyed by image name, so "IMG_mbook_letter1" and id 3 both give "s3.ha"; equals
	 * is called on the literal, so a null key falls through to "error.data".
	 */
	public String getFileNameByKey(String imageKey)
	{
		if("IMG_mbook_id_copy".equals( imageKey)) return "s1"+fileExtension;
		else if("IMG_mbook_addr_proof".equals( imageKey)) return "s2"+fileExtension;
		else if("IMG_mbook_letter1".equals( imageKey)) return "s3"+fileExtension;
		else if("IMG_mbook_letter2".equals( imageKey)) return "s4"+fileExtension;
		else if("IMG_mbook_letter3".equals( imageKey)) return "s5"+fileExtension;
		else if("IMG_mbook_letter4".equals( imageKey)) return "s6"+fileExtension;
		else return "error.data";
	}
	
	/**
	 * Copies the stored copy for the slot, e.g. <directory>/data/s2.ha for id 2, to targetPath; an
	 * IOException, such as a missing source, is printed and swallowed, so the caller gets no
	 * result.
	 */
	public void copyImageTo(int imageId, String targetPath)
	{
		try {
			copyFile(new File(getDataDirectory()+"/"+getFileName(imageId)), new File(targetPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void initDirectory(Context context)
	{
		// The app's private files folder, which other apps cannot read; the camera app writes into
		// it only through the FileProvider's files-path (res/xml/provider_paths.xml).
		File dir = new File(context.getFilesDir(), "mbooking");
        // mkdirs creates the folder and any missing parents on first use; later calls find it
        // already there.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                directory = null;
            }
        }
        directory = dir;
	}
	
	/**
	 * Streams src to dst in 1024-byte chunks; FileOutputStream creates dst or truncates it. If src
	 * cannot be opened, the exception leaves before the try, so there is no stream to close.
	 */
	public void copyFile(File src, File dst) throws IOException {

		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
	}
	
	/**
	 * Joins the strings, giving e.g. ".../files/mbooking/data"; the folder is not created here.
	 */
	public File getDataDirectory()
	{
		return new File(directory+dataFolder);
	}
	
	/**
	 * Set selected image id to prepare required file name and extension
	 * @param imageId
	 */
	public void selectImage(int imageId)
	{
		// An id outside 1 to 6 returns before the extension line, leaving name and extension as
		// they were, which is null on a fresh instance.
		switch(imageId)
		{
			case 1: this.imageName = "IMG_mbook_id_copy"; break;
			case 2: this.imageName = "IMG_mbook_addr_proof"; break;
			case 3: this.imageName = "IMG_mbook_letter1"; break;
			case 4: this.imageName = "IMG_mbook_letter2"; break;
			case 5: this.imageName = "IMG_mbook_letter3"; break;
			case 6: this.imageName = "IMG_mbook_letter4"; break;
			default: return;
		}
		this.imageExtension =".jpg";
	}
	
	/**
	 * Runs "rm -r" as a separate process and does not wait for it, so the files may still exist
	 * when this returns; a failure to start the process is ignored.
	 */
	public void deleteRecursively(String targetPath)
	{
		File file = new File(targetPath);
		if(!file.exists())
			return;
		
		String[] deleteCmd = {"rm", "-r", targetPath};
		Runtime runtime = Runtime.getRuntime();
		try {
			runtime.exec(deleteCmd);
		} catch (IOException e) {}
	}
	
	public String getImageName()
	{
		return this.imageName;
	}
	
	/**
	 * Id 2 gives "<directory>/IMG_mbook_addr_proof.jpg", the same name selectImage sets plus
	 * ".jpg"; any other id gives an empty string.
	 */
	public String getImagePath(int imageId)
	{
		switch(imageId)
		{
			case 1:
				return getDirectory()+"/IMG_mbook_id_copy.jpg";
			case 2:
				return getDirectory()+"/IMG_mbook_addr_proof.jpg";
			case 3:
				return getDirectory()+"/IMG_mbook_letter1.jpg";
			case 4:
				return getDirectory()+"/IMG_mbook_letter2.jpg";
			case 5:
				return getDirectory()+"/IMG_mbook_letter3.jpg";
			case 6:
				return getDirectory()+"/IMG_mbook_letter4.jpg";
			default:
				return "";
		}
	}
	
	public String getImageExtension()
	{
		return this.imageExtension;
	}

	
	/**
	 * Deletes only the .jpg in the main folder; the .ha copy in the data folder is removed by
	 * deleteStoredFile.
	 */
	public boolean deleteImageFile(int imageId)
	{
		File fileToDel = new File(getImagePath(imageId));
		return fileToDel.delete();
	}
	
	/**
	 * Needs selectImage to have chosen a slot first; otherwise name and extension are null and the
	 * file name becomes "nullnull".
	 */
	public File getImageFile()
	{
		return new File(getDirectory(), getImageName() + getImageExtension());
	}
	
	public boolean deleteStoredFile(int imageId)
	{
		File fileToDel = new File(getDataDirectory()+"/"+getFileName(imageId));
		return fileToDel.delete();
	}
	
	/**
	 * Checks only that upd_token.txt exists in the data folder, not what it contains.
	 */
	public boolean hasUpdateToken()
	{
		if((new File(getDataDirectory()+"/upd_token.txt")).exists())
			return true;
		else
			return false;
	}
	
	public boolean removeImage(int imageId)
	{
		return deleteImageFile(imageId);
	}
}
