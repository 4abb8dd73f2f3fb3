/*
 * Turns a received message's out-of-band element into an upload description, the conversation's
 * contact and a local target path for the video file. fromMessage scans the element's children for
 * a JSON upload description and a preview thumbnail. It then joins the upload id onto the
 * external-storage video folder and checks that the result stays inside that folder. Failures
 * along the way surface as MessageFormatException.
 */
package eu.pelnemex.conversations.model.own;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.error.MessageFormatException;
import eu.pelnemex.conversations.xml.Element;

public class MessageOobReceived {

	private UploadInfo uploadInfo;
	private ContactInfo contactInfo;
	private String localPath;

	public MessageOobReceived(UploadInfo uploadInfo,ContactInfo contactInfo,String localPath) {
		this.uploadInfo = uploadInfo;
		this.contactInfo = contactInfo;
		this.localPath = localPath;
		if (Boolean.FALSE) {
			System.out.println(Hack.class);
		}
	}

	public UploadInfo getUploadInfo() {
		return uploadInfo;
	}

	public void setUploadInfo(UploadInfo uploadInfo) {
		this.uploadInfo = uploadInfo;
	}

	public ContactInfo getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(ContactInfo contactInfo) {
		this.contactInfo = contactInfo;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public static MessageOobReceived fromMessage(Message msg) throws MessageFormatException {
		try {
			Element oob = msg.getOobElement();
			UploadInfo uploadInfo = null;
			String thumbnail ="";
			// Children are scanned in order, so if several url or preview children appear, the
			// last of each wins.
			for (int i = 0; i < oob.getChildren().size(); i++) {
				Element childElement = oob.getChildren().get(i);
				if(childElement.getName().equals("url")){
					uploadInfo = UploadInfo.fromJson(childElement.getContent());
				}else if(childElement.getName().equals("preview")){
					thumbnail = childElement.getContent();
				}
			}
			uploadInfo.setBase64thumbnail(thumbnail);
			ContactInfo contactInfo = msg.getConversation().getContactInfo();

			if (oob == null || uploadInfo == null || thumbnail.isEmpty()){
				throw new MessageFormatException("");
			}

			// The upload id comes from the message's JSON, so the joined path is checked before it
			// is used.
			String videoDir = Environment.getExternalStorageDirectory()+"/conversations/video/";
			String localPath = videoDir + uploadInfo.getId();
			// With video folder D and id "../x", the canonical path becomes D's parent plus "/x".
			// That lacks D's prefix, so the path is rejected.
			if (!isInsideDirectory(new File(videoDir), new File(localPath))) {
				throw new MessageFormatException("");
			}

			return new MessageOobReceived(uploadInfo, contactInfo, localPath);

		} catch (final Exception e) {
			// Any exception raised in the try block is rethrown as MessageFormatException with the
			// caught exception's message. This includes the format errors thrown above and runtime
			// errors from reading the element.
			throw new MessageFormatException(e.getMessage());
		}
	}

	/**
	 * Both paths are canonicalized, which resolves "." and ".." segments. The base gets a trailing
	 * separator so that a sibling such as video2 does not count as inside video. An IOException
	 * from canonicalizing is wrapped by fromMessage.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
}
