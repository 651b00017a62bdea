// Stand-in for the app's HTTP backend (the *.aspx pages of util/ServerUtil) and its file store (/upyun/), on prosody's data folder; see stubs/run-servers.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * 用法：java -cp smack.jar:smackx.jar Backend.java 数据目录 端口<br>
 * 账号、密码、名片（VC、email等字段）读prosody的数据目录；自己的数据（用户、收藏、意见、定时消息、邮件、文件、版本）在数据目录/we下
 */
public class Backend {

	static final String DOMAIN = "messenger.example";// XmppTool.DOMAIN
	static final Pattern FIELD = Pattern
			.compile("\\{\\s*\"((?:[^\"\\\\]|\\\\.)*)\";\\s*(?:\\[\"attr\"\\] = \\{[^}]*\\};\\s*)?\\[\"name\"\\] = \"([^\"]*)\";");
	static final Pattern PASSWORD = Pattern.compile("\\[\"password\"\\] = \"((?:[^\"\\\\]|\\\\.)*)\"");
	static File host, store;

	public static void main(String[] args) throws Exception {
		host = new File(args[0], DOMAIN.replace(".", "%2e"));
		store = new File(args[0], "we");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", Backend::handle);
		server.start();// 请求逐个处理
		Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(Backend::deliver, 1, 1, TimeUnit.SECONDS);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] out = new byte[0];
		int code = 200;
		try {
			if (path.startsWith("/upyun/")) {// 文件存储
				File f = new File(store, "files" + path.substring(6));
				if (ex.getRequestMethod().equals("PUT")) {
					f.getParentFile().mkdirs();
					Files.write(f.toPath(), ex.getRequestBody().readAllBytes());
				} else if (f.isFile()) {
					out = Files.readAllBytes(f.toPath());
				} else {
					code = 404;
				}
			} else {
				String s = page(path.substring(1), params(ex));
				if (s == null)
					code = 404;
				else
					out = s.getBytes(UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
		}
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		for (String s : ((q == null ? "" : q) + "&" + new String(ex.getRequestBody().readAllBytes(), UTF_8)).split("&")) {
			int i = s.indexOf('=');
			if (i > 0)
				p.put(s.substring(0, i), URLDecoder.decode(s.substring(i + 1), UTF_8));
		}
		return p;
	}

	static String page(String page, Map<String, String> p) throws Exception {
		String id = p.containsKey("VC") ? find("VC", p.get("VC")) : null;
		switch (page) {
		case "checkmail.aspx":// 1已注册，0可用
			return find("email", p.get("EM")) != null ? "1" : "0";
		case "reguser1_1.aspx": {// 临时用户，app随后用这个号创建XMPP帐号
			if (find("email", p.get("EM")) != null)
				return "11";
			int next = 10000;
			for (String s : ids())
				next = Math.max(next, Integer.parseInt(s) + 1);
			Properties u = new Properties();
			u.setProperty("email", p.get("EM"));
			u.setProperty("VC", UUID.randomUUID().toString().replace("-", ""));
			save(u, new File(store, "users/" + next));
			return "0;" + next + ";" + u.getProperty("VC");
		}
		case "deleteuser1_1.aspx":// 帐号已建好的留作正式用户，否则删掉
			if (id != null && password(id) != null)
				keep(id);
			else if (id != null)
				new File(store, "users/" + id).delete();
			return id != null ? "0" : "1";
		case "checklogin1_1.aspx": {
			String em = p.get("EM"), pa = p.get("PA");
			id = find(null, em) != null ? em : find("email", em);
			if (id == null)
				return "10";
			Properties u = user(id);
			String pass = password(id);
			if (pass != null) {
				if (pa.equalsIgnoreCase(md5(pass))) {
					keep(id);
					return "110;" + id;
				}
				// 找回密码后XMPP密码为welove，用邮件里的密码登录
				return pass.equals("welove") && pa.equalsIgnoreCase(u.getProperty("reset")) ? "111;" + id : "10";
			}
			// XMPP帐号不在了：按保存的资料让app重建
			if (!pa.equalsIgnoreCase(u.getProperty("PA")))
				return "10";
			String ta = u.getProperty("taweid", "0");
			String s = "0;" + id + ";" + fields(u, "VC", "gender", "email", "name", "tatel") + ";" + ta;
			if (!ta.equals("0"))
				s += ";" + fields(user(ta), "VC", "gender", "email", "name", "tatel");
			return s;
		}
		case "ForgetPass.aspx": {// 新密码写进发件箱，XMPP密码改为welove
			id = find("email", p.get("EM"));
			if (id == null)
				return "15";
			keep(id);
			String pass = String.format("%08d", new java.util.Random().nextInt(100000000));
			Properties u = load(new File(store, "users/" + id));
			u.setProperty("reset", md5(pass));
			save(u, new File(store, "users/" + id));
			write(new File(store, "outbox/" + p.get("EM")), "To: " + p.get("EM") + "\nSubject: 找回密码\n\n新密码：" + pass + "\n");
			if (password(id) != null)
				write(new File(host, "accounts/" + id + ".dat"), "return {\n\t[\"password\"] = \"welove\";\n};\n");
			return "0";
		}
		case "timeMessage.aspx": {// 到TM（yyyyMMddHHmm）时由发送者发出
			String xm = p.get("XM").replace('[', '<').replace(']', '>');
			Matcher m = Pattern.compile("from=\"([^@\"]*)@").matcher(xm);
			if (!m.find())
				return "1";
			queue(p.get("TM"), m.group(1), xm);
			return "0";
		}
		case "schedule.aspx": {// 共同提醒马上转给对方（类型13）
			String ta = id == null ? "0" : user(id).getProperty("taweid", "0");
			if (ta.equals("0"))
				return "1";
			Message m = new Message(ta + "@" + DOMAIN + "/we_love", Message.Type.chat);
			m.setProperty("type", 13);
			m.setProperty("remindtype", Integer.parseInt(p.get("TP")));
			m.setProperty("title", p.get("TT"));
			m.setProperty("content", p.get("CA"));
			m.setProperty("time", Long.parseLong(p.get("TM")));
			m.setThread(id + System.currentTimeMillis());
			queue(new SimpleDateFormat("yyyyMMddHHmm").format(new Date()), id, m.toXML());
			return "0";
		}
		case "setAlarmTime.aspx":// 闹钟时间，0取消
			if (id == null)
				return "1";
			if (p.get("TM").equals("0"))
				new File(store, "alarms/" + id).delete();
			else
				write(new File(store, "alarms/" + id), p.get("TM"));
			return "0";
		case "chat_flag1_1.aspx": {// 收藏：类型;时间;内容;时长;经度;纬度;谁;消息id
			if (id == null)
				return "1";
			int sid = 1;
			File[] fs = new File(store, "fav/" + id).listFiles();
			for (int i = 0; fs != null && i < fs.length; i++)
				sid = Math.max(sid, Integer.parseInt(fs[i].getName()) + 1);
			String s = "";
			for (String k : new String[] { "TP", "TM", "CA", "LN", "XP", "YP", "SD", "ID" })
				s += ";" + p.getOrDefault(k, "0");
			write(new File(store, "fav/" + id + "/" + sid), s.substring(1));
			return "0;" + sid;
		}
		case "deletechat1_1.aspx":
			return id != null && new File(store, "fav/" + id + "/" + p.get("ID")).delete() ? "0" : "1";
		case "beforechat1_1.aspx": {// ID之前（ID为0时最新）的一条，没有时消息id为0
			long cur = Long.parseLong(p.get("ID")), sid = 0;
			File[] fs = new File(store, "fav/" + id).listFiles();
			for (int i = 0; fs != null && i < fs.length; i++) {
				long n = Long.parseLong(fs[i].getName());
				if ((cur == 0 || n < cur) && n > sid)
					sid = n;
			}
			return sid == 0 ? "0;0;0;0;0;0;0;0;0;0" : "0;" + sid + ";" + read(new File(store, "fav/" + id + "/" + sid));
		}
		case "opinion.aspx":
			write(new File(store, "opinion/" + System.currentTimeMillis()), id + "\n" + p.get("VE") + "\n" + p.get("TT") + "\n");
			return "0";
		case "getVersion.aspx":// id;名称;说明
			return read(new File(store, "version")).trim();
		}
		return null;
	}

	/** 定时消息逐个到时发出 */
	static void deliver() {
		try {
			String now = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
			File[] fs = new File(store, "timed").listFiles();
			for (int i = 0; fs != null && i < fs.length; i++) {
				Properties m;
				synchronized (Backend.class) {
					m = load(fs[i]);
					if (m.getProperty("TM").compareTo(now) > 0 || !fs[i].delete())
						continue;
				}
				try {
					send(m.getProperty("from"), m.getProperty("XM"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static synchronized void queue(String tm, String from, String xml) throws IOException {
		Properties m = new Properties();
		m.setProperty("TM", tm);
		m.setProperty("from", from);
		m.setProperty("XM", xml);
		save(m, new File(store, "timed/" + System.nanoTime()));
	}

	/** 用发送者自己的帐号登录（另一个resource，不挤掉app）发出后退出 */
	static void send(String from, final String xml) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, DOMAIN);
		config.setSendPresence(false);
		XMPPConnection con = new XMPPConnection(config);
		con.connect();
		con.login(from, password(from), "we_server");
		con.sendPacket(new Packet() {
			@Override
			public String toXML() {
				return xml;
			}
		});
		con.disconnect();
	}

	/** 用户号：自己保存的和prosody里的帐号 */
	static TreeSet<String> ids() {
		TreeSet<String> ids = new TreeSet<String>();
		for (File d : new File[] { new File(store, "users"), new File(host, "accounts") }) {
			String[] names = d.list();
			for (int i = 0; names != null && i < names.length; i++)
				ids.add(names[i].replace(".dat", ""));
		}
		return ids;
	}

	/** 按字段找用户号，key为null时按号本身 */
	static String find(String key, String value) throws Exception {
		for (String id : ids())
			if (value != null && value.equals(key == null ? id : user(id).getProperty(key)))
				return id;
		return null;
	}

	/** 保存的资料，prosody里有名片和密码时以它们为准 */
	static Properties user(String id) throws Exception {
		Properties u = load(new File(store, "users/" + id));
		String v = read(new File(host, "vcard/" + id + ".dat"));
		if (v != null) {
			Matcher m = FIELD.matcher(v);
			while (m.find())
				u.setProperty(m.group(2), lua(m.group(1)));
			u.setProperty("name", new String(Base64.getMimeDecoder().decode(u.getProperty("NICKNAME", "")), UTF_8));
		}
		String pass = password(id);
		if (pass != null)
			u.setProperty("PA", md5(pass));
		return u;
	}

	static void keep(String id) throws Exception {
		save(user(id), new File(store, "users/" + id));
	}

	static String fields(Properties u, String... keys) {
		String s = "";
		for (String k : keys)
			s += ";" + u.getProperty(k, "0");
		return s.substring(1);
	}

	static String password(String id) throws IOException {
		String s = read(new File(host, "accounts/" + id + ".dat"));
		Matcher m = PASSWORD.matcher(s == null ? "" : s);
		return m.find() ? lua(m.group(1)) : null;
	}

	/** prosody存的Lua字符串：\ddd为字节 */
	static String lua(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && Character.isDigit(s.charAt(i + 1))) {
				int j = i + 1;
				while (j < i + 4 && Character.isDigit(s.charAt(j)))
					j++;
				b.write(Integer.parseInt(s.substring(i + 1, j)));
				i = j - 1;
			} else if (c == '\\') {
				c = s.charAt(++i);
				int k = "ntrabfv".indexOf(c);
				b.write(k < 0 ? c : "\n\t\r\007\b\f\013".charAt(k));
			} else {
				b.write(c);
			}
		}
		return new String(b.toByteArray(), UTF_8);
	}

	static String md5(String s) throws Exception {
		String hex = "";
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))
			hex += String.format("%02x", x);
		return hex;
	}

	static String read(File f) throws IOException {
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), UTF_8) : null;
	}

	static void write(File f, String s) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(UTF_8));
	}

	static Properties load(File f) throws IOException {
		Properties p = new Properties();
		if (f.isFile()) {
			FileReader r = new FileReader(f, UTF_8);
			p.load(r);
			r.close();
		}
		return p;
	}

	static void save(Properties p, File f) throws IOException {
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f, UTF_8);
		p.store(w, null);
		w.close();
	}
}
