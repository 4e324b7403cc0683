/*
 * Sends an EmailMessage over SMTP, reading host, port, TLS, login and debug settings from
 * Configuracoes on every call. The body goes in as the first multipart part, as UTF-8 HTML, and
 * each attachment path follows as its own part. Any failure while building or sending is rethrown
 * as AdapterErrorException naming the subject.
 */
package rotinas.adapter.email;

import adapter.email.EmailMessage;
import adapter.exceptions.AdapterErrorException;

import java.io.File;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import rotinas.adapter.config.Configuracoes;

/**
 * Envio de e-mails em HTML pelo servidor SMTP das configuracoes
 */
public class EmailService {

	public void send(EmailMessage message) {
		Configuracoes config = Configuracoes.getInstance();
		final String login = config.getLoginEmailAdapter();
		final String senha = config.getSenhaEmailAdapter();
		// A null or empty login turns SMTP authentication off and no Authenticator is passed.
		boolean autenticado = login != null && !login.isEmpty();

		Properties props = new Properties();
		props.put("mail.smtp.host", config.getHostSMTP());
		props.put("mail.smtp.port", config.getPortaSMTP());
		props.put("mail.smtp.starttls.enable", String.valueOf(config.getTlsSMTP()));
		props.put("mail.smtp.auth", String.valueOf(autenticado));
		Session session = Session.getInstance(props, autenticado ? new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(login, senha);
			}
		} : null);
		// Debug output is on only when the setting is exactly the string true.
		session.setDebug("true".equals(config.getDebugSMTP()));

		try {
			MimeMessage mimeMessage = new MimeMessage(session);
			mimeMessage.setFrom(new InternetAddress(message.getRemetente()));
			for (String destinatario : message.getTo()) {
				// Spaces around each address are trimmed before parsing; an empty array adds no TO
				// recipient.
				mimeMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(destinatario.trim()));
			}
			mimeMessage.setSubject(message.getSubject(), "UTF-8");
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart conteudo = new MimeBodyPart();
			conteudo.setContent(message.getContent(), "text/html; charset=UTF-8");
			multipart.addBodyPart(conteudo);
			for (String anexo : message.getAttachments()) {
				MimeBodyPart arquivo = new MimeBodyPart();
				// Each entry is a local file path, attached under that file's name.
				arquivo.attachFile(new File(anexo));
				multipart.addBodyPart(arquivo);
			}
			mimeMessage.setContent(multipart);
			Transport.send(mimeMessage);
		} catch (Exception e) {
			throw new AdapterErrorException("Erro ao enviar o e-mail: " + message.getSubject(), e);
		}
	}
}
