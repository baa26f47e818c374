/*
 * Part of the stand-in server (see StandInServer): the chat rooms. The chat socket (8204) speaks
 * writeUTF lines "TYPE:::field:::field" as the app's ChatSocket does; the file socket (8205) takes
 * "up:::name" then the bytes, and answers "down:::name" with the size, then the bytes. HTTP
 * actions "050num" (set, unset), "report" (chat) and "gift" (form params userid, item).
 */
package standin;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatActions {

	/** Users one room takes; tests may change it. */
	public static int capacity = 30;
	/** Regions by the app's codes; 15 takes men only, 16 women only. Each has ROOMS rooms. */
	static final String[] REGIONS = {"서울", "경기", "강원", "대전", "전라", "경북", "제주", "인천", "충청", "광주", "대구", "경남", "부산", null, "전국", "남자전용", "여자전용"};
	static final int ROOMS = 3;
	/** The chat logs and reports the app sent. */
	public static final List<JSONObject> reports = new ArrayList<JSONObject>();

	private StandInServer server;
	private final Map<String, List<Client>> rooms = new HashMap<String, List<Client>>();
	/** The client of each member in a room, by id. */
	private final Map<String, Client> clients = new HashMap<String, Client>();
	private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	/** 050 numbers and the mobiles they ring. */
	private final Map<String, String> numbers = new HashMap<String, String>();
	private int nextNumber = 1;
	private final SecureRandom random = new SecureRandom();

	public void register(StandInServer server) throws Exception {
		this.server = server;
		server.action("050num", this::number);
		server.action("report", this::report);
		server.action("gift", this::gift);
		try {
			final ServerSocket chat = new ServerSocket(8204, 50, InetAddress.getByName(StandInServer.HOST));
			final ServerSocket files = new ServerSocket(8205, 50, InetAddress.getByName(StandInServer.HOST));
			accept(chat, false);
			accept(files, true);
		} catch (BindException e) {
			System.err.println("chat sockets 8204/8205 taken: " + e);
		}
	}

	private void accept(final ServerSocket listener, final boolean files) {
		Thread thread = new Thread(() -> {
			while (true) {
				try {
					Socket socket = listener.accept();
					if (files) {
						new Thread(() -> transfer(socket)).start();
					} else {
						new Client(socket).start();
					}
				} catch (Exception e) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void transfer(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String[] query = in.readUTF().split(":::", 2);
			if (query[0].equals("up")) {
				byte[] data = StandInServer.readAll(in);
				synchronized (this) {
					photos.put(query[1], data);
				}
			} else if (query[0].equals("down")) {
				byte[] data;
				synchronized (this) {
					data = photos.get(query[1]);
				}
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeUTF(Integer.toString(data.length));
				out.write(data);
			}
		} catch (Exception e) {
			// a broken transfer or an unknown photo: the app sees the stream end
		}
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	private synchronized JSONObject number(Request request) throws Exception {
		String mobile = request.text("mobile");
		if (request.json.optString("actionType").equals("set") && !mobile.isEmpty()) {
			String number = String.format("0505%08d", nextNumber++);
			numbers.put(number, mobile);
			return new JSONObject().put("result", "success").put("number", number);
		} else if (request.json.optString("actionType").equals("unset") && numbers.remove(mobile) != null) {
			return new JSONObject().put("result", "success");
		}
		return StandInServer.fail("번호를 처리할 수 없습니다.");
	}

	private synchronized JSONObject report(Request request) throws Exception {
		if (!request.json.optString("actionType").equals("chat")) {
			return StandInServer.fail("알 수 없는 요청입니다: report");
		}
		reports.add(request.json.put("msg", request.text("msg")).put("sendLog", request.text("sendLog"))
				.put("receiveLog", request.text("receiveLog")));
		return new JSONObject().put("result", "success");
	}

	private synchronized JSONObject gift(Request request) throws Exception {
		Client client = clients.get(request.param("userid"));
		if (client == null || client.partner == null) {
			return StandInServer.fail("대화 상대가 없습니다.");
		}
		client.send("GIFT:::" + request.param("item"));
		client.partner.send("GIFTP:::" + request.param("item"));
		return new JSONObject().put("result", "success");
	}

	static String roomName(int code, int index) {
		return code >= 0 && code < REGIONS.length && REGIONS[code] != null && index >= 0 && index < ROOMS
				? REGIONS[code] + (index + 1) : null;
	}

	private List<Client> room(String name) {
		List<Client> members = rooms.get(name);
		if (members == null) {
			rooms.put(name, members = new ArrayList<Client>());
		}
		return members;
	}

	static String sha256(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** One connection of the app. */
	class Client extends Thread {
		final Socket socket;
		DataOutputStream out;
		User user;
		String room;
		String profile;
		/** The answer the "SD" challenge expects, while one is open. */
		String answer;
		Client partner;
		boolean busy;
		/** Ids of the members whose requests this one has not answered. */
		final Set<String> askedBy = new HashSet<String>();

		Client(Socket socket) {
			this.socket = socket;
			setDaemon(true);
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());
				while (true) {
					String line = in.readUTF();
					synchronized (ChatActions.this) {
						try {
							handle(line);
						} catch (Exception e) {
							send("MSG:::잘못된 요청입니다.");
						}
					}
				}
			} catch (Exception e) {
				synchronized (ChatActions.this) {
					leave();
				}
			}
		}

		void send(String line) {
			try {
				out.writeUTF(line);
			} catch (Exception e) {
				// gone: its reader leaves the room
			}
		}

		/** To everyone else in the room but the partner. */
		void broadcast(String line) {
			for (Client c : room(room)) {
				if (c != this && c != partner) {
					c.send(line);
				}
			}
		}

		Client member(String id) {
			Client c = clients.get(id);
			return c != null && c.room.equals(room) ? c : null;
		}

		void handle(String line) throws Exception {
			String[] cmd = line.split(":::");
			String arg = line.indexOf(":::") < 0 ? "" : line.substring(line.indexOf(":::") + 3);
			boolean in = room != null && answer == null;
			if (answer != null && !line.contains(":::")) {
				check(line);
			} else if (cmd[0].equals("rl")) {
				int code = Integer.parseInt(arg);
				for (int i = 0; roomName(code, i) != null; i++) {
					send("RL:::" + roomName(code, i) + ":::" + room(roomName(code, i)).size());
				}
			} else if (cmd[0].equals("n") && room == null) {
				enter(arg.split("///"));
			} else if (!in) {
				return;
			} else if (cmd[0].equals("e")) {
				broadcast("E:::" + user.id + ":::" + profile);
			} else if (cmd[0].equals("l")) {
				for (Client c : room(room)) {
					send("L:::" + c.user.id + ":::" + c.profile + ":::" + (c == this ? "me" : c.busy ? "join" : "free"));
				}
			} else if (cmd[0].equals("rq")) {
				Client target = member(cmd[1]);
				if (target == null) {
					send("CL:::" + cmd[1]);
				} else if (target.busy) {
					send("AB:::" + cmd[1]);
				} else {
					target.askedBy.add(user.id);
					send("Q:::" + cmd[1]);
					target.send("QO:::" + user.id);
				}
			} else if (cmd[0].equals("rj")) {
				Client asker = member(cmd[1]);
				if (askedBy.remove(cmd[1]) && asker != null) {
					asker.send("JO:::" + user.id);
				}
			} else if (cmd[0].equals("ac")) {
				Client asker = member(cmd[1]);
				if (asker == null) {
					send("X:::" + cmd[1]);
				} else if (asker.busy) {
					send("AB:::" + cmd[1]);
				} else if (askedBy.remove(cmd[1])) {
					partner = asker;
					asker.partner = this;
					busy = asker.busy = true;
					send("A:::" + asker.user.id);
					asker.send("A:::" + user.id);
					broadcast("AB:::" + user.id);
					broadcast("AB:::" + asker.user.id);
				}
			} else if (cmd[0].equals("x")) {
				leave();
			} else if (cmd[0].equals("f")) {
				endChat();
			} else if (cmd[0].equals("t")) {
				send("T:::" + arg);
				toPartner("TP:::" + arg);
			} else if (cmd[0].equals("file")) {
				send("FILEME:::" + arg);
				toPartner("FILE:::" + arg);
			} else if (cmd[0].equals("crq")) {
				send("CQ:::");
				toPartner("CQP:::");
			} else if (cmd[0].equals("crd")) {
				toPartner("CRD:::" + arg);
			}
		}

		void toPartner(String line) {
			if (partner != null) {
				partner.send(line);
			}
		}

		/** "n:::" id///gender///age///lat///lon///code///room///version///key///nickname///...; a room row shows region///gender///...///version///id///nickname. */
		void enter(String[] f) throws Exception {
			User u = server.user(f[0]);
			String name = roomName(Integer.parseInt(f[5]), Integer.parseInt(f[6]));
			if (u == null) {
				send("MSG:::로그인 되지 않았습니다.");
			} else if (name == null) {
				send("MSG:::없는 채팅방입니다.");
			} else if (f[5].equals("15") && !u.gender.equals("남")) {
				send("MSG:::남자만 입장가능한 방입니다.");
			} else if (f[5].equals("16") && !u.gender.equals("여")) {
				send("MSG:::여자만 입장가능한 방입니다.");
			} else if (room(name).size() >= capacity) {
				send("MAX:::" + name);
			} else {
				StringBuilder digits = new StringBuilder();
				StringBuilder chars = new StringBuilder();
				for (int i = 0; i < 10; i++) {
					digits.append(random.nextInt(10));
					chars.append((char) ('a' + random.nextInt(26)));
				}
				String picked = "";
				for (int i = 0, at = 0; i < 10; i++) {
					at = (at + digits.charAt(i) - '0') % 10;
					picked += chars.charAt(at);
				}
				user = u;
				room = name;
				profile = u.region + "///" + String.join("///", Arrays.copyOfRange(f, 1, 8)) + "///" + u.id + "///" + u.nickname;
				answer = sha256("simtalk.p01.Enter" + picked + u.token);
				send("SD:::" + digits + chars);
			}
		}

		void check(String line) {
			boolean right = line.equals(answer);
			answer = null;
			if (!right) {
				room = null;
				send("MSG:::인증에 실패하였습니다.");
			} else if (room(room).size() >= capacity) {
				send("MAX:::" + room);
				room = null;
			} else {
				Client old = clients.get(user.id);
				if (old != null) {
					old.leave();
				}
				room(room).add(this);
				clients.put(user.id, this);
				send("WELCOME:::" + room);
			}
		}

		void endChat() {
			if (partner != null && partner.partner == this) {
				partner.send("TP:::대화방을 나갔습니다.");
				partner.partner = null;
			}
			partner = null;
			busy = false;
			broadcast("F:::" + user.id);
		}

		void leave() {
			if (room != null && room(room).contains(this)) {
				endChat();
				room(room).remove(this);
				clients.remove(user.id);
				broadcast("X:::" + user.id);
			}
			room = null;
		}
	}
}
