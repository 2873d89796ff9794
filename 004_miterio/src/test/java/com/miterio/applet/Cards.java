/*
 * Makes card readers as folders holding a PKCS12 card file, and components wired to such a folder.
 * It also drives the component's windows in tests: answering its captcha by reading the code it
 * drew, and moving the card file out of and back into its reader when the card window asks. make
 * writes the card that the tests' certificate, PIN and serial expectations are based on.
 */
package com.miterio.applet;

import static com.miterio.ui.Windows.all;
import static com.miterio.ui.Windows.click;
import static com.miterio.ui.Windows.type;

import com.miterio.jvc.ValidateCode;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: makes card readers and cards for the stand-in, and components wired to them.
 */
public class Cards {

	/**
	 * The first policy, the second policy and the subject directory attribute OID written into
	 * each card; tests compare the component's answers with these.
	 */
	public static final String POLICY = "2.16.886.101.0.3.1";
	public static final String ENTITY = "2.16.886.1.100.3.1";
	public static final String ATTRIBUTE = "2.16.886.1.100.2.1";

	/** A card in the reader folder: key and self-signed certificate with the card's own fields. */
	public static X509Certificate make(File reader, String pin, long serial) throws Exception {
		// A new 2048-bit RSA key each time, so remaking a card replaces both the key and the
		// certificate.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "Card Holder")
				.addRDN(BCStyle.SERIALNUMBER, "A123456789").addRDN(BCStyle.T, "Officer")
				.addRDN(new ASN1ObjectIdentifier("2.5.4.97"), "NTRTW-12345678");
		// Subject and issuer are the same name, so the certificate is self-signed, and the serial
		// argument becomes its serial number.
		JcaX509v3CertificateBuilder cert = new JcaX509v3CertificateBuilder(name.build(), BigInteger.valueOf(serial),
				new Date(1700000000000L), new Date(2000000000000L), name.build(), pair.getPublic());
		// Key usage is critical and allows signing and key encipherment, which the sign and
		// encrypt tests use.
		cert.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		cert.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation[] {
				new PolicyInformation(new ASN1ObjectIdentifier(POLICY)), new PolicyInformation(new ASN1ObjectIdentifier(ENTITY)) }));
		cert.addExtension(Extension.subjectDirectoryAttributes, false, new SubjectDirectoryAttributes(
				new java.util.Vector<Attribute>(java.util.List.of(new Attribute(new ASN1ObjectIdentifier(ATTRIBUTE),
						new DERSet(new DERUTF8String[] { new DERUTF8String("first"), new DERUTF8String("second") }))))));
		X509Certificate x509 = new JcaX509CertificateConverter()
				.getCertificate(cert.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The PIN protects the key entry under alias "card" and, in store below, the whole file.
		ks.setKeyEntry("card", pair.getPrivate(), pin.toCharArray(), new Certificate[] { x509 });
		// Stores certificates in the file unencrypted, so they can be read without the PIN. This
		// is a JVM-wide property that must be set before store.
		System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
		reader.mkdirs();
		// Overwrites any earlier card.p12, which is how a test swaps in a new card.
		try (OutputStream out = new FileOutputStream(new File(reader, "card.p12"))) {
			ks.store(out, pin.toCharArray());
		}
		return x509;
	}

	/** Types the code that the component's captcha window drew, and submits it. */
	public static void answerCaptcha(Object component, Window w) throws Exception {
		// Reads the component's private captcha field and then its vCode field to get the code
		// that was drawn.
		Object captcha = read(component, "validatecodetest");
		type(all(w, JTextField.class).get(0), ((ValidateCode) read(captcha, "vCode")).getCode());
		click(w, "Submit");
	}

	private static Object read(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so an inherited field would not
		// be found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Takes the reader's card out when the card window asks for it, and puts it back when asked. */
	public static void replug(Window w, File reader) throws Exception {
		File card = new File(reader, "card.p12");
		// The card is parked beside the reader folders rather than inside one, and moved back
		// under its own name.
		File out = new File(reader.getParentFile(), "card.out");
		awaitHint(w, "Please remove the card");
		Files.move(card.toPath(), out.toPath());
		awaitHint(w, "Please insert the card");
		Files.move(out.toPath(), card.toPath());
	}

	/** Waits until the card window shows that hint. */
	private static void awaitHint(Window w, String hint) throws InterruptedException {
		// Polls every 50 ms and gives up with an AssertionError after 100 tries, about 5 seconds.
		for (int i = 0; all(w, JLabel.class).stream().noneMatch(l -> hint.equals(l.getText())); i++) {
			if (i == 100) {
				throw new AssertionError("no hint " + hint);
			}
			Thread.sleep(50);
		}
	}

	/** A component after init(), reading the given readers folder, enabled for a host that 004 lists. */
	public static CGGPKICryptLet component(File readers) {
		CGGPKICryptLet let = new CGGPKICryptLet();
		let.init();
		// The driver path is the folder whose subfolders are the readers.
		let.GPKI_SetPKCS11Driver(readers.getPath());
		// The result is ignored; a build that refuses this host stays disabled until the test
		// calls VerifyURL itself.
		let.VerifyURL("https://richart.tw/page", 0);
		return let;
	}
}
