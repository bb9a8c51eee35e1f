/*
 * Stand-in for the file-server service that the app talks to (its controller and the fileservers'
 * storage), which cannot be had here. A small HTTP server on localhost that answers every Task the
 * app sends from its own state: accounts, tokens, fileservers with their users' permissions, files
 * kept in a folder on disk, and devices. It starts from stubs/server/resources/standin/seed.txt.
 * Sign-in for SAML accounts is a plain HTML form, mails are only logged and the devices come from
 * the seed. A fileserver's paid flag is billing state: every fileserver starts unpaid, and only
 * setPaid, called by a test, changes it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class ServiceStandIn {
	public static final int PORT = 18080;
	private static final Set<String> TASKS = Set.of("Logon", "Logout", "GetServiceStatus", "CheckAccountStatus", "CreateAccount",
			"ResendInviteMail", "ResendConfirmationEmail", "ForgotPassword", "GetAccountInfo", "ChangeAccountInfo", "ChangePassword",
			"GetFileservers", "GetFileserverInfo", "CreateFileserver", "RemoveFileserver", "GetPermissions", "InviteGuest", "CancelUser",
			"ChangeAccessSettings", "ls", "mkdir", "mv", "Copy", "rm", "Search", "SendFileLink", "SendFolderLink", "FileDownload",
			"GetDashboards", "GetDashboardLocations", "ReportLost", "TheftGuardSuccess");

	static class Account {
		String email, password, first, last, status, auth, username, samlUser, samlPass;
	}

	static class Grant {
		String access;
		boolean allowInvite, e2f, folderLink, widget;

		Grant(String access, boolean allowInvite, boolean e2f, boolean folderLink, boolean widget) {
			this.access = access;
			this.allowInvite = allowInvite;
			this.e2f = e2f;
			this.folderLink = folderLink;
			this.widget = widget;
		}
	}

	static class Fileserver {
		String name, label, type, owner;
		boolean paid, e2f;
		Map<String, Grant> grants = new LinkedHashMap<>();
	}

	static class Device {
		String id, owner, name, lat, lon;
		boolean lost;
	}

	/** A reply that is not a plain status, with the HTTP code it goes out with. */
	static class Reply extends Exception {
		final int http;
		final String type;
		final byte[] body;

		Reply(int http, String type, byte[] body) {
			this.http = http;
			this.type = type;
			this.body = body;
		}
	}

	private static ServiceStandIn shared;

	private final HttpServer server;
	private final Path files;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, Fileserver> fileservers = new LinkedHashMap<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final List<String> mails = new ArrayList<>();
	private int theftGuardSuccesses;

	public ServiceStandIn(int port, Path files) throws IOException {
		this.files = files;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		reset();
	}

	/** The stand-in that tests share on PORT, reset to its seed. */
	public static synchronized ServiceStandIn startShared() throws IOException {
		if (shared == null) {
			shared = new ServiceStandIn(PORT, Files.createTempDirectory("standin"));
			shared.server.start();
		}
		shared.reset();
		return shared;
	}

	public static void main(String[] args) throws IOException {
		ServiceStandIn s = new ServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : PORT, Files.createTempDirectory("standin"));
		s.server.start();
		System.out.println("Service stand-in listening on http://localhost:" + s.server.getAddress().getPort() + "/api");
	}

	public void stop() {
		server.stop(0);
	}

	/** Drops all state and loads the seed again. */
	public synchronized void reset() throws IOException {
		accounts.clear();
		tokens.clear();
		fileservers.clear();
		devices.clear();
		mails.clear();
		if (Files.exists(files)) {
			try (Stream<Path> walk = Files.walk(files)) {
				walk.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(files)).forEach(p -> p.toFile().delete());
			}
		}
		Files.createDirectories(files);
		try (InputStream in = ServiceStandIn.class.getResourceAsStream("/standin/seed.txt")) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (line.isBlank() || line.startsWith("#"))
					continue;
				seed(line.split("\\|", -1));
			}
		}
	}

	private void seed(String[] f) throws IOException {
		switch (f[0]) {
			case "account":
				Account a = new Account();
				a.email = f[1];
				a.password = f[2];
				a.first = f[3];
				a.last = f[4];
				a.status = f[5];
				a.auth = f[6];
				a.username = f[7];
				a.samlUser = f[8];
				a.samlPass = f[9];
				accounts.put(a.email, a);
				break;
			case "fileserver":
				addFileserver(f[1], f[2], f[3], f[4]);
				break;
			case "guest":
				fileservers.get(f[1]).grants.put(f[2], new Grant(f[3], false, false, Boolean.parseBoolean(f[4]), false));
				break;
			case "file":
				Path p = resolve(f[1], f[2]);
				Files.createDirectories(p.getParent());
				Files.writeString(p, f[3]);
				break;
			case "folder":
				Files.createDirectories(resolve(f[1], f[2]));
				break;
			case "device":
				Device d = new Device();
				d.id = f[1];
				d.owner = f[2];
				d.name = f[3];
				d.lat = f[4];
				d.lon = f[5];
				devices.put(d.id, d);
				break;
			default:
				throw new IOException("unknown seed record " + f[0]);
		}
	}

	/** A new fileserver of the user, named after its label. */
	private Fileserver addFileserver(String label, String type, String owner) throws IOException {
		return addFileserver(label.toLowerCase().replaceAll("[^a-z0-9]+", "-") + "-" + (fileservers.size() + 1), label, type, owner);
	}

	private Fileserver addFileserver(String name, String label, String type, String owner) throws IOException {
		Fileserver fs = new Fileserver();
		fs.name = name;
		fs.label = label;
		fs.type = type;
		fs.owner = owner;
		fs.grants.put(owner, new Grant("ReadWrite", true, true, true, true));
		fileservers.put(name, fs);
		Files.createDirectories(files.resolve(name));
		return fs;
	}

	// Calls for tests: billing state and what the stand-in holds

	public synchronized void setPaid(String fileserver, boolean paid) {
		fileservers.get(fileserver).paid = paid;
	}

	public synchronized boolean exists(String fileserver, String path) {
		return Files.exists(resolve(fileserver, path));
	}

	public synchronized List<String> mails() {
		return new ArrayList<>(mails);
	}

	public synchronized boolean isLost(String device) {
		return devices.get(device).lost;
	}

	public synchronized int theftGuardSuccesses() {
		return theftGuardSuccesses;
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/api";
	}

	// HTTP

	private void handle(HttpExchange ex) throws IOException {
		Map<String, List<String>> params = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), params);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		int http = 200;
		String type = "text/xml; charset=utf-8";
		byte[] body;
		try {
			synchronized (this) {
				String xml = ex.getRequestURI().getPath().endsWith("/saml") ? samlSignIn(params) : task(ex, params);
				body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + xml + "</response>").getBytes(StandardCharsets.UTF_8);
			}
		} catch (Reply r) {
			http = r.http;
			type = r.type;
			body = r.body;
		} catch (Exception e) {
			body = ("<response>" + status(-1, String.valueOf(e)) + "</response>").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(http, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parse(String form, Map<String, List<String>> params) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
	}

	private static String param(Map<String, List<String>> params, String name) {
		List<String> values = params.get(name);
		return values == null ? null : values.get(0);
	}

	private static String status(int code, String message) {
		return "<status>" + code + "</status><message>" + esc(message) + "</message>";
	}

	private static String ok() {
		return status(1, "OK");
	}

	private static String el(String name, Object value) {
		return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String task(HttpExchange ex, Map<String, List<String>> p) throws Exception {
		String task = param(p, "Task");
		if (task == null || !TASKS.contains(task))
			return status(9999, "Unknown task " + task);
		switch (task) {
			case "Logon":
				return logon(ex, p);
			case "GetServiceStatus":
				return ok();
			case "CheckAccountStatus":
				return checkAccountStatus(param(p, "Email"));
			case "CreateAccount":
				return createAccount(p);
			case "ResendInviteMail":
				return resend(param(p, "Email"), "Pending", "invitation");
			case "ResendConfirmationEmail":
				return resend(param(p, "Email"), "ConfirmationExpired", "confirmation");
			case "ForgotPassword":
				return resend(param(p, "Email"), null, "password reset");
			case "TheftGuardSuccess":
				theftGuardSuccesses++;
				return ok();
			default:
				break;
		}
		String email = tokens.get(param(p, "Token"));
		if (email == null)
			return status(4004, "The session token is not valid");
		Account me = accounts.get(email);
		switch (task) {
			case "Logout":
				tokens.remove(param(p, "Token"));
				return ok();
			case "GetAccountInfo":
				return accountInfo(me, param(p, "CertKey"));
			case "ChangeAccountInfo":
				me.first = param(p, "FirstName");
				me.last = param(p, "LastName");
				return ok() + el("firstname", me.first) + el("lastname", me.last);
			case "ChangePassword":
				if (!me.password.equals(param(p, "OldPassword")))
					return status(4002, "The old password is not correct");
				me.password = param(p, "NewPassword");
				return ok();
			case "GetFileservers":
				StringBuilder list = new StringBuilder(ok());
				for (Fileserver fs : fileservers.values()) {
					if (fs.grants.containsKey(email))
						list.append(fileserverXml(fs));
				}
				return list.toString();
			case "CreateFileserver":
				return ok() + el("name", addFileserver(param(p, "FileserverLabel"), param(p, "Type"), email).name);
			case "GetDashboards":
				StringBuilder dash = new StringBuilder(ok());
				for (Device d : devices.values()) {
					if (d.owner.equals(email))
						dash.append("<device>").append(el("id", d.id)).append(el("name", d.name)).append(el("lost", d.lost)).append("</device>");
				}
				return dash.toString();
			case "GetDashboardLocations":
			case "ReportLost":
				String id = param(p, task.equals("ReportLost") ? "LocationID" : "Locations[]");
				Device d = devices.get(id);
				if (d == null || !d.owner.equals(email))
					return status(4007, "Unknown device");
				if (task.equals("ReportLost"))
					d.lost = true;
				return ok() + "<location>" + el("id", d.id) + el("lat", d.lat) + el("long", d.lon) + "</location>";
			default:
				break;
		}
		Fileserver fs = fileservers.get(param(p, "FileserverName"));
		if (fs == null || !fs.grants.containsKey(email))
			return status(4006, "No access to this fileserver");
		Grant mine = fs.grants.get(email);
		switch (task) {
			case "GetFileserverInfo":
				return ok() + fileserverXml(fs);
			case "RemoveFileserver":
				if (!fs.owner.equals(email))
					return status(4006, "Only the owner can remove a fileserver");
				fileservers.remove(fs.name);
				return ok();
			case "GetPermissions":
				Grant g = fs.grants.get(param(p, "Email"));
				if (g == null)
					return status(4006, "No permission");
				return ok() + "<permission>" + el("path", "/") + el("access", g.access) + el("allowfolderlink", g.folderLink) + "</permission>";
			case "CancelUser":
				if (!mine.allowInvite || fs.grants.remove(param(p, "Email")) == null)
					return status(4006, "No such user on this fileserver");
				return ok();
			case "ChangeAccessSettings":
				if (!fs.owner.equals(email))
					return status(4006, "Only the owner can change the settings");
				fs.e2f = Boolean.parseBoolean(param(p, "GlobalOpenEmail2Folder"));
				if (param(p, "Email[]") != null) {
					Grant user = fs.grants.get(param(p, "Email[]"));
					if (user == null)
						return status(4006, "No such user on this fileserver");
					user.access = param(p, "Access[]");
					user.allowInvite = Boolean.parseBoolean(param(p, "AllowInvite[]"));
					user.e2f = Boolean.parseBoolean(param(p, "OpenEmail2Folder[]"));
					user.folderLink = Boolean.parseBoolean(param(p, "AllowFolderLink[]"));
					user.widget = Boolean.parseBoolean(param(p, "AllowWidget[]"));
				}
				return ok();
			case "InviteGuest":
				if (!mine.allowInvite)
					return status(4006, "You may not invite users to this fileserver");
				for (String guest : param(p, "Emails").split("[,;\\s]+")) {
					fs.grants.put(guest, new Grant(param(p, "Access"), Boolean.parseBoolean(param(p, "AllowInvite")),
							Boolean.parseBoolean(param(p, "OpenEmail2Folder")), Boolean.parseBoolean(param(p, "AllowFolderLink")),
							Boolean.parseBoolean(param(p, "AllowWidget"))));
					mail(guest, "invitation to " + fs.label);
				}
				return ok();
			default:
				return files(task, p, fs, mine, email);
		}
	}

	private String logon(HttpExchange ex, Map<String, List<String>> p) throws Exception {
		if ("SAML".equals(param(p, "AuthMethod"))) {
			Account a = accounts.get(param(p, "Email"));
			if (a == null || !"SAML".equals(a.auth))
				return status(4005, "No SAML account for this address");
			throw signInPage(a.email, "");
		}
		Account a = null;
		String password = param(p, "Password");
		if (param(p, "Email") != null) {
			a = accounts.get(param(p, "Email"));
		} else if (param(p, "Account") != null) {
			a = byUsername(param(p, "Account"));
		} else {
			String header = ex.getRequestHeaders().getFirst("Authorization");
			if (header != null && header.startsWith("Basic ")) {
				String[] cred = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
				a = byUsername(cred[0]);
				password = cred.length > 1 ? cred[1] : "";
			}
			if (a == null || !a.password.equals(password))
				throw new Reply(401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
		}
		if (a == null)
			return status(4005, "Unknown account");
		if (!a.password.equals(password))
			return status(4002, "Wrong password");
		if (!a.status.equals("Existing"))
			return status(2001, "The account is not active");
		return logonReply(a);
	}

	private Account byUsername(String username) {
		for (Account a : accounts.values()) {
			if (username.equals(a.username))
				return a;
		}
		return null;
	}

	private String logonReply(Account a) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, a.email);
		return ok() + el("token", token) + el("firstname", a.first) + el("lastname", a.last) + el("language", "en")
				+ el("brandingid", "0") + el("istrial", "false");
	}

	/** The SAML sign-in page: an HTML form, not XML. */
	private Reply signInPage(String email, String error) {
		String html = "<!DOCTYPE html><html><body><p>" + error + "</p><form method=\"post\" action=\"" + url() + "/saml\">"
				+ "<input type=\"hidden\" name=\"Email\" value=\"" + email + "\">"
				+ "<input type=\"text\" name=\"username\"><input type=\"password\" name=\"password\">"
				+ "<input type=\"submit\" value=\"Sign in\"></form></body></html>";
		return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private String samlSignIn(Map<String, List<String>> p) throws Reply {
		Account a = accounts.get(param(p, "Email"));
		if (a == null || !"SAML".equals(a.auth))
			throw signInPage("", "Unknown account");
		if (!a.samlUser.equals(param(p, "username")) || !a.samlPass.equals(param(p, "password")))
			throw signInPage(a.email, "The user name or password is not correct");
		return logonReply(a);
	}

	private String checkAccountStatus(String email) {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return status(4003, "Invalid email address");
		Account a = accounts.get(email);
		if (a == null)
			return ok() + el("accountstatus", "New");
		return ok() + el("accountstatus", a.status) + el("authmethod", a.auth);
	}

	private String createAccount(Map<String, List<String>> p) throws IOException {
		String email = param(p, "Email");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return status(4003, "Invalid email address");
		if (accounts.containsKey(email))
			return status(4001, "There is already an account for this address");
		Account a = new Account();
		a.email = email;
		a.password = param(p, "Password");
		a.first = param(p, "FirstName");
		a.last = param(p, "LastName");
		a.status = "Existing";
		a.auth = "Password";
		a.username = "";
		accounts.put(email, a);
		List<String> labels = p.getOrDefault("FileserverLabels[]", List.of());
		List<String> types = p.getOrDefault("FileserverTypes[]", List.of());
		for (int i = 0; i < labels.size(); i++) {
			addFileserver(labels.get(i), types.get(i), email);
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, email);
		mail(email, "welcome");
		return ok() + el("token", token);
	}

	private String resend(String email, String needed, String what) {
		Account a = accounts.get(email);
		if (a == null)
			return status(4005, "Unknown account");
		if (needed != null && !a.status.equals(needed))
			return status(4008, "Nothing to resend for this account");
		mail(email, what);
		return ok();
	}

	private void mail(String to, String what) {
		mails.add(to + ": " + what);
		System.out.println("[stand-in mail] " + to + ": " + what);
	}

	private String accountInfo(Account a, String certKey) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name("CN=" + a.email);
		Date now = new Date();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 365L * 86400000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256WithRSA").build(pair.getPrivate())));
		char[] secret = (certKey != null ? certKey : a.password).toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("user", pair.getPrivate(), secret, new X509Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, secret);
		long expiry = now.getTime() / 1000 + 90L * 86400L;
		return ok() + el("firstname", a.first) + el("lastname", a.last) + el("passwordexpirydstamp", expiry)
				+ el("ssltunnelcert", Base64.getEncoder().encodeToString(out.toByteArray()));
	}

	private String fileserverXml(Fileserver fs) {
		return "<fileserver>" + el("name", fs.name) + el("label", fs.label) + el("type", fs.type)
				+ el("storageapiurl", "http://localhost:" + server.getAddress().getPort() + "/storage") + el("paid", fs.paid) + "</fileserver>";
	}

	// Files

	private Path resolve(String fileserver, String path) {
		Path root = files.resolve(fileserver);
		Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
		if (!p.startsWith(root))
			throw new IllegalArgumentException("Path outside the fileserver: " + path);
		return p;
	}

	private static String itemXml(Path root, Path p) {
		String parent = "/" + root.relativize(p.getParent()).toString().replace(File.separatorChar, '/');
		return "<item>" + el("name", p.getFileName()) + el("path", parent.endsWith("/") ? parent : parent + "/")
				+ el("folder", Files.isDirectory(p)) + "</item>";
	}

	private String files(String task, Map<String, List<String>> p, Fileserver fs, Grant mine, String email) throws Exception {
		Path root = files.resolve(fs.name);
		boolean write = mine.access.equals("ReadWrite");
		switch (task) {
			case "ls": {
				Path dir = resolve(fs.name, param(p, "Path"));
				if (!Files.isDirectory(dir))
					return status(5002, "No such folder");
				StringBuilder out = new StringBuilder(ok());
				try (Stream<Path> list = Files.list(dir)) {
					list.sorted().forEach(c -> out.append(itemXml(root, c)));
				}
				return out.toString();
			}
			case "Search": {
				Path dir = resolve(fs.name, param(p, "Path"));
				if (!Files.isDirectory(dir))
					return status(5002, "No such folder");
				String pattern = param(p, "Pattern").toLowerCase();
				StringBuilder out = new StringBuilder(ok());
				try (Stream<Path> walk = Files.walk(dir)) {
					walk.filter(c -> !c.equals(dir) && c.getFileName().toString().toLowerCase().contains(pattern)).sorted()
							.forEach(c -> out.append(itemXml(root, c)));
				}
				return out.toString();
			}
			case "FileDownload": {
				Path file = resolve(fs.name, param(p, "Path"));
				if (!Files.isRegularFile(file))
					return status(5002, "No such file");
				throw new Reply(200, "application/octet-stream", Files.readAllBytes(file));
			}
			case "SendFileLink":
			case "SendFolderLink": {
				Path item = resolve(fs.name, param(p, "Path"));
				boolean folder = task.equals("SendFolderLink");
				if (!Files.exists(item) || Files.isDirectory(item) != folder)
					return status(5002, "No such " + (folder ? "folder" : "file"));
				if (folder && !mine.folderLink)
					return status(4006, "You may not send folder links");
				for (String to : param(p, "Emails").split("[,;\\s]+"))
					mail(to, "link to " + fs.label + param(p, "Path") + " for " + param(p, "ExpiryDays") + " days");
				return ok();
			}
			default:
				break;
		}
		if (!write)
			return status(4006, "Read-only access");
		switch (task) {
			case "mkdir": {
				Path dir = resolve(fs.name, param(p, "Path"));
				if (Files.exists(dir))
					return status(5001, "It already exists");
				Files.createDirectories(dir);
				return ok();
			}
			case "rm": {
				Path item = resolve(fs.name, param(p, "Path"));
				if (!Files.exists(item) || item.equals(root))
					return status(5002, "No such file or folder");
				try (Stream<Path> walk = Files.walk(item)) {
					walk.sorted(Comparator.reverseOrder()).forEach(c -> c.toFile().delete());
				}
				return ok();
			}
			case "mv":
			case "Copy": {
				Path from = resolve(fs.name, param(p, "OldPath"));
				String targetName = param(p, "TargetFileserverName");
				Fileserver target = targetName == null ? fs : fileservers.get(targetName);
				if (target == null || !target.grants.containsKey(email) || !target.grants.get(email).access.equals("ReadWrite"))
					return status(4006, "No write access to the target fileserver");
				Path to = resolve(target.name, param(p, "NewPath"));
				if (!Files.exists(from))
					return status(5002, "No such file or folder");
				// A folder goes into the target folder; a file's target names the file itself
				if (Files.isDirectory(from) && Files.isDirectory(to))
					to = to.resolve(from.getFileName());
				if (Files.exists(to))
					return status(5001, "It already exists");
				if (to.startsWith(from))
					return status(5003, "A folder cannot go into itself");
				Files.createDirectories(to.getParent());
				if (task.equals("mv")) {
					Files.move(from, to);
				} else {
					Path dest = to;
					try (Stream<Path> walk = Files.walk(from)) {
						for (Path c : (Iterable<Path>) walk::iterator)
							Files.copy(c, dest.resolve(from.relativize(c).toString()), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				return ok();
			}
			default:
				throw new IllegalStateException(task);
		}
	}
}
