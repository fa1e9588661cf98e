// Stand-in for the platform's queued mail entity; the platform's mailer sends it later.
package com.solsarel.mail.entities;

import com.solsarel.base.entities.Folder;
import com.solsarel.identity.entities.Client;

public class DelayedMail {
	private String content;
	private String subject;
	private boolean inHtml;
	private String contentType;
	private String encoding;
	private String mailTo;
	private String mailCc;
	private String mailBcc;
	private String replyTo;
	private String replyToMsgId;
	private Client client;
	private Folder folder;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean isInHtml() {
		return inHtml;
	}

	public void setInHtml(boolean inHtml) {
		this.inHtml = inHtml;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getMailTo() {
		return mailTo;
	}

	public void setMailTo(String mailTo) {
		this.mailTo = mailTo;
	}

	public String getMailCc() {
		return mailCc;
	}

	public void setMailCc(String mailCc) {
		this.mailCc = mailCc;
	}

	public String getMailBcc() {
		return mailBcc;
	}

	public void setMailBcc(String mailBcc) {
		this.mailBcc = mailBcc;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public String getReplyToMsgId() {
		return replyToMsgId;
	}

	public void setReplyToMsgId(String replyToMsgId) {
		this.replyToMsgId = replyToMsgId;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	@Override
	public String toString() {
		return "DelayedMail client=" + client + " to=" + mailTo + " cc=" + mailCc + " bcc=" + mailBcc + " replyTo=" + replyTo
				+ " replyToMsgId=" + replyToMsgId + " subject=" + subject + " inHtml=" + inHtml + " contentType=" + contentType
				+ " encoding=" + encoding + " content=" + content + " attachments=" + folder;
	}
}
