//Stands in for the app's own servers, which cannot be had: the tracking script (/v2/track.php), the API folder
//(/v2/*.php), the push server (/v2/pcm/) and the web pages of a carrier that asks for a captcha (/carrier/).
//Loopback only; the app reaches it through the system property packagebuddy.server = getUrl().
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Small HTTP server computing every reply from the request and its Store.
 */
public class StandInServer implements HttpHandler {
	public static final String DATA_FILE = "stubs/stubserver/shipments.txt";
	//Segments a-g of each digit drawn in the captcha image, and their rectangles (x, y, w, h)
	private static final int[] DIGITS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
	private static final int[][] SEGMENTS = { { 2, 0, 8, 2 }, { 10, 2, 2, 8 }, { 10, 12, 2, 8 }, { 2, 20, 8, 2 },
			{ 0, 12, 2, 8 }, { 0, 2, 2, 8 }, { 2, 10, 8, 2 } };

	public final Store m_store;
	private HttpServer m_server;
	private Random m_random = new Random();

	/** Loads stubs/stubserver/shipments.txt relative to the working directory */
	public StandInServer() throws IOException {
		this(DATA_FILE);
	}

	public StandInServer(String dataFile) throws IOException {
		m_store = new Store(dataFile);
	}

	/** Starts on 127.0.0.1; port 0 takes any free port */
	public void start(int port) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext("/", this);
		m_server.start();
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		m_server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println(server.getUrl());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> p = params((query == null ? "" : query) + "&" + body);
		//The ADM handler sends its registration id as a header
		if (ex.getRequestHeaders().containsKey("RegistrationId"))
			p.put("regId", ex.getRequestHeaders().getFirst("RegistrationId"));
		String path = ex.getRequestURI().getPath();
		String type = "text/plain; charset=UTF-8";
		Object reply;
		synchronized (m_store) {
			if (path.equals("/carrier/captcha.png")) {
				reply = captchaImage(p.get("id"));
				type = "image/png";
			} else if (path.startsWith("/carrier/")) {
				reply = carrierPage(ex, path, p);
				type = "text/html; charset=UTF-8";
			} else {
				reply = reply(path, p);
			}
		}
		byte[] bytes = reply instanceof byte[] ? (byte[]) reply : reply == null ? null
				: ((String) reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null || bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		if (bytes != null)
			out.write(bytes);
		out.close();
	}

	//The scripts of the tracking, API and push servers; null = 404
	private String reply(String path, Map<String, String> p) {
		Store.Account account = p.containsKey("h") ? m_store.findAccountByHash(p.get("h")) : null;
		long now = System.currentTimeMillis();
		if (path.equals("/v2/track.php")) {
			String xml = track(p.get("carrier"), p.get("tracknum"), p.get("payload"));
			return p.containsKey("carrier2") ? xml + "+__+" + track(p.get("carrier2"), p.get("tracknum"), p.get("payload")) : xml;
		} else if (path.equals("/v2/carrier_config.php")) {
			StringBuilder list = new StringBuilder();
			for (String carrier : m_store.m_carriers)
				list.append(carrier.replace("http://127.0.0.1:_PORT_", getUrl())).append("%_%");
			list.append("END_OF_TRANSMISSION");
			return "1".equals(p.get("c")) ? Store.md5(list.toString()) + ":CHECKSUM" : list.toString();
		} else if (path.equals("/v2/login.php")) {
			Store.Account user = m_store.findAccountByEmail(String.valueOf(p.get("email")));
			if (user == null || !user.m_password.equals(p.get("pass")))
				return "Invalid e-mail or password.";
			return user.m_id + ":" + user.m_hash + ":" + user.m_email + ":successful";
		} else if (path.equals("/v2/register.php")) {
			if (m_store.findAccountByEmail(String.valueOf(p.get("email"))) != null)
				return "Error: " + p.get("email") + " is already registered.";
			m_store.addAccount(p.get("name"), p.get("email"), p.get("pass"));
			return "Account created for " + p.get("email") + ". You can log in now.";
		} else if (path.equals("/v2/verify_hash.php")) {
			return account != null ? "valid" : "invalid";
		} else if (path.equals("/v2/time.php")) {
			return "time=" + now;
		} else if (path.equals("/v2/cmd.php")) {
			return account == null ? "INVALID_HASH" : command(account, p.get("l"), now);
		} else if (path.equals("/v2/query.php")) {
			if (account == null)
				return "";
			long since = Long.parseLong(p.get("t"));
			StringBuilder sb = new StringBuilder("<Packages>");
			for (Map<String, Object> pkg : account.m_packages) {
				if ((Long) pkg.get("timestamp") >= since)
					sb.append(Store.toJson(pkg)).append("%_%");
			}
			sb.append("</Packages><Settings>");
			for (Map<String, Object> setting : account.m_settings.values()) {
				if ((Long) setting.get("timestamp") >= since) {
					Map<String, Object> out = new LinkedHashMap<String, Object>(setting);
					out.remove("timestamp");
					sb.append(Store.toJson(out)).append("%_%");
				}
			}
			return sb.append("</Settings>").toString();
		} else if (path.equals("/v2/msg.php")) {
			long last = Long.parseLong(p.get("last"));
			StringBuilder sb = new StringBuilder();
			for (Map<String, Object> msg : m_store.m_messages) {
				if ((Long) msg.get("id") > last)
					sb.append(sb.length() > 0 ? "%_%" : "").append(Store.toJson(msg));
			}
			return sb.toString();
		} else if (path.equals("/v2/bug_report.php")) {
			m_store.m_bugReports.add(new String[] { p.get("carrier"), p.get("tracknum"), p.get("msg") });
			return "OK";
		} else if (path.equals("/v2/aliases.php")) {
			if (account == null)
				return "";
			if (p.containsKey("add") && !account.m_aliases.contains(p.get("add")))
				account.m_aliases.add(p.get("add"));
			account.m_aliases.remove(p.get("remove"));
			StringBuilder sb = new StringBuilder();
			for (String alias : account.m_aliases)
				sb.append(sb.length() > 0 ? "%_%" : "").append("{\"alias\":").append(Store.quote(alias)).append('}');
			//A lone separator: the account has no aliases
			return sb.length() > 0 ? sb.toString() : "%_%";
		} else if (path.equals("/v2/pcm/register.php") || path.equals("/v2/pcm/")) {
			m_store.m_pushRegistrations.put(p.get("regId"), p);
			return "OK";
		} else if (path.equals("/v2/pcm/unregister.php")) {
			m_store.m_pushRegistrations.remove(p.get("regId"));
			return "OK";
		}
		return null;
	}

	/**
	 * The tracking XML of one carrier's shipment. A carrier with verify answers only to the page its result
	 * URL returned for the right code (payload); without payload it tells nothing new (status 0).
	 */
	private String track(String carrier, String tracknum, String payload) {
		Store.Shipment shipment = m_store.findShipment(carrier, tracknum);
		Map<String, Object> info = m_store.findCarrier(carrier);
		boolean verify = info != null && Boolean.TRUE.equals(info.get("verify"));
		StringBuilder xml = new StringBuilder("<Tracking><Version>2.2</Version><Summary>");
		if (shipment == null) {
			return xml.append("<StatusCode>-1</StatusCode></Summary><Activity><Event>No record of ").append(escape(tracknum))
					.append(" was found</Event></Activity></Tracking>").toString();
		} else if (verify && payload == null) {
			return xml.append("<StatusCode>0</StatusCode></Summary></Tracking>").toString();
		} else if (verify && !payload.contains(marker(tracknum))) {
			return xml.append("<StatusCode>-2</StatusCode></Summary><Activity><Event>The verification code was not accepted</Event></Activity></Tracking>").toString();
		}
		xml.append("<StatusCode>").append(shipment.m_statusCode).append("</StatusCode>");
		element(xml, "Service", shipment.m_service);
		element(xml, "Weight", shipment.m_weight);
		element(xml, "SignedBy", shipment.m_signedBy);
		element(xml, "DeliveryDate", shipment.m_deliveryDate);
		element(xml, "BGColor", shipment.m_bgColor);
		xml.append("</Summary>");
		String[] names = { "Date", "Time", "Event", "City", "State", "Zip", "Country", "Lat", "Lon" };
		for (String[] event : shipment.m_events) {
			xml.append("<Activity>");
			for (int i = 0; i < names.length; i++)
				element(xml, names[i], event[i]);
			xml.append("</Activity>");
		}
		return xml.append("</Tracking>").toString();
	}

	private static void element(StringBuilder xml, String name, String value) {
		if (value != null && !value.equals(""))
			xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	//What the carrier's result page holds when the code was right
	private static String marker(String tracknum) {
		return "<p class=\"tracknum\">" + String.valueOf(tracknum).toUpperCase() + "</p>";
	}

	/**
	 * Applies the %_%-separated, URL-encoded package and settings entries of cmd.php to the account
	 */
	private String command(Store.Account account, String list, long now) {
		StringBuilder reply = new StringBuilder("SYNC_OK");
		String sep = "";
		for (String entry : String.valueOf(list).split("%_%")) {
			if (entry.equals(""))
				continue;
			Map<String, Object> obj = Store.parseJson(decode(entry));
			Object table = obj.remove("table");
			Object cmd = obj.remove("cmd");
			if ("settings".equals(table)) {
				obj.put("timestamp", now);
				account.m_settings.put((String) obj.get("preference"), obj);
				continue;
			}
			String oldCode = String.valueOf(obj.remove("old_cloud_id"));
			String code = (String) obj.get("code");
			if (code == null || code.equals(""))
				code = String.valueOf(obj.get("carrier")) + obj.get("tracknum");
			obj.put("code", code.toUpperCase());
			//A delete, or an edit that changed the code, leaves a row with show_user 0 for the other devices
			for (String gone : ((Long) cmd == 0 ? new String[] { code, oldCode } : new String[] { oldCode })) {
				Map<String, Object> pkg = m_store.findPackage(account, gone);
				if (pkg != null && ((Long) cmd == 0 || !gone.equalsIgnoreCase(code))) {
					pkg.put("show_user", 0L);
					pkg.put("timestamp", now);
				}
			}
			if ((Long) cmd == 0)
				continue;
			obj.put("receive", Boolean.TRUE.equals(obj.get("receive")) ? 1L : 0L);
			obj.put("archived", Boolean.TRUE.equals(obj.get("archived")) ? 1L : 0L);
			m_store.putPackage(account, obj);
			reply.append(sep).append("{\"local_id\":").append(obj.get("local_id")).append(",\"timestamp\":")
					.append(obj.get("timestamp")).append('}');
			sep = "%_%";
		}
		return reply.toString();
	}

	/**
	 * The captcha carrier's web site: track (form holding the captcha id, sets a cookie) and result (POST of
	 * the typed code: the shipment's page when it matches, else an error page)
	 */
	private String carrierPage(HttpExchange ex, String path, Map<String, String> p) {
		if (path.equals("/carrier/track")) {
			String id = Integer.toHexString(0x10000 + m_random.nextInt(0xEFFFF)).toUpperCase();
			m_store.m_captchas.put(id, String.valueOf(1000 + m_random.nextInt(9000)));
			ex.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/");
			return "<html><body><form method=\"post\" action=\"/carrier/result\">Tracking number <input name=\"tn\" value=\""
					+ (p.containsKey("tn") ? escape(p.get("tn")) : "") + "\"><input type=\"hidden\" name=\"id\" value=\"" + id
					+ "\"><img src=\"/carrier/captcha.png?id=" + id + "\"> Code <input name=\"answer\"></form></body></html>";
		} else if (path.equals("/carrier/result")) {
			String code = m_store.m_captchas.get(p.get("id"));
			Store.Shipment shipment = m_store.findShipment(null, String.valueOf(p.get("tn")));
			if (code == null || !code.equals(p.get("answer")) || shipment == null)
				return "<html><body><p class=\"error\">The code you entered is not correct. Please try again.</p></body></html>";
			m_store.m_captchas.remove(p.get("id"));
			StringBuilder html = new StringBuilder("<html><body>").append(marker(shipment.m_tracknum)).append("<table>");
			for (String[] event : shipment.m_events)
				html.append("<tr><td>").append(event[0]).append(' ').append(event[1]).append("</td><td>")
						.append(escape(event[2])).append("</td><td>").append(escape(event[3])).append("</td></tr>");
			return html.append("</table></body></html>").toString();
		}
		return null;
	}

	//A PNG showing the captcha's code as seven-segment digits; null (404) for an unknown id
	private byte[] captchaImage(String id) throws IOException {
		String code = m_store.m_captchas.get(id);
		if (code == null)
			return null;
		BufferedImage image = new BufferedImage(16 * code.length() + 8, 32, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(java.awt.Color.BLACK);
		for (int i = 0; i < code.length(); i++) {
			for (int s = 0; s < 7; s++) {
				if ((DIGITS[code.charAt(i) - '0'] & (1 << s)) != 0)
					g.fillRect(6 + 16 * i + SEGMENTS[s][0], 5 + SEGMENTS[s][1], SEGMENTS[s][2], SEGMENTS[s][3]);
			}
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	//Form fields of the query and body, decoded; l keeps its raw text (URL-encoded entries joined by %_%)
	private static Map<String, String> params(String raw) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(pair.substring(0, eq), pair.startsWith("l=") ? pair.substring(eq + 1) : decode(pair.substring(eq + 1)));
		}
		return p;
	}

	//Values the app sends unencoded (login, register) stay as they are when they cannot be decoded
	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
