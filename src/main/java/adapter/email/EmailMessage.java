/*
 * HTML e-mail built through the nested Builder: the sender is fixed in the Builder constructor,
 * while recipients, subject, body and attachment paths can be set in any order before build copies
 * them into the message. Recipient and attachment arrays start empty, so EmailService can loop
 * over them even when they were never set.
 */
package adapter.email;

/**
 * Mensagem de e-mail em HTML
 */
public class EmailMessage {

	private final String remetente;
	private final String[] to;
	private final String subject;
	private final String content;
	private final String[] attachments;

	private EmailMessage(Builder builder) {
		this.remetente = builder.remetente;
		this.to = builder.to;
		this.subject = builder.subject;
		this.content = builder.content;
		this.attachments = builder.attachments;
	}

	public String getRemetente() {
		return remetente;
	}

	public String[] getTo() {
		return to;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}

	public String[] getAttachments() {
		return attachments;
	}

	public static class Builder {
		private final String remetente;
		private String[] to = new String[0];
		private String subject;
		private String content;
		private String[] attachments = new String[0];

		public Builder(String remetente) {
			this.remetente = remetente;
		}

		/**
		 * The array is kept as given, not copied; passing null replaces the empty default and
		 * makes EmailService's recipient loop fail.
		 */
		public Builder to(String[] to) {
			this.to = to;
			return this;
		}

		public Builder subject(String subject) {
			this.subject = subject;
			return this;
		}

		public Builder content(String content) {
			this.content = content;
			return this;
		}

		public Builder attachments(String[] attachments) {
			this.attachments = attachments;
			return this;
		}

		public EmailMessage build() {
			return new EmailMessage(this);
		}
	}
}
