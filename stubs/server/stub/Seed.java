package stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.Backend.User;

import static stub.Backend.o;

/**
 * Seed data of the stub backend: a few users with pictures (so a fresh run has cards to swipe) and
 * venues with products and timeslots on the next days. Pictures are drawn here as plain PNGs.
 */
final class Seed {
	private Seed() {}

	private static final String[] USERS = {
		"anna|f|m|1996-03-14|Koffie, fietsen en zondagmarkten.",
		"sophie|f|m|1998-07-02|Altijd op zoek naar het beste terras.",
		"emma|f|m|1993-11-21|Boeken, bergen en te veel thee.",
		"lisa|f|m|1995-05-09|Zingt vals, kookt goed.",
		"julia|f|m|1999-01-30|Hardlopen in de ochtend, concerten in de avond.",
		"daan|m|f|1994-08-17|Fotograaf met een zwak voor oude treinen.",
		"lucas|m|f|1992-12-05|Zeilen, koken en slechte woordgrappen.",
	};

	// name|location|address|lat|lng|capacity per slot|product:price:description;...
	private static final String[] VENUES = {
		"Café Het Anker|Amsterdam|Prinsengracht 12, Amsterdam|52.376|4.884|2|Twee speciaalbiertjes:1250:Twee glazen van het huisbier;Bittergarnituur:850:Twaalf bitterballen met mosterd",
		"Wijnbar De Druif|Utrecht|Oudegracht 40, Utrecht|52.090|5.121|1|Fles huiswijn:2450:Een fles rood of wit met olijven",
		"Strandtent Zuid|Den Haag|Strandweg 7, Den Haag|52.110|4.275|2|Twee cocktails:1800:Twee cocktails bij zonsondergang",
		"Proeflokaal De Ton|Rotterdam|Haven 3, Rotterdam|51.905|4.480|2|Proeverij:0:Nog geen prijs bekend",
	};

	static void load(Backend be) {
		for (String line : USERS) {
			String[] f = line.split("\\|");
			picture(be, f[0] + "-2", true);
			user(be, f[0], f[1], f[2], f[3], f[4]).images.add(f[0] + "-2");
		}
		DateTimeFormatter local = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
		for (String line : VENUES) {
			String[] f = line.split("\\|");
			String id = be.newId(), image = picture(be, "venue-" + id, false);
			JSONArray products = new JSONArray();
			for (String prod : f[6].split(";")) {
				String[] pf = prod.split(":");
				String pid = be.newId();
				JSONArray slots = new JSONArray();
				for (int day = 1; day <= 3; day++) {
					LocalDateTime start = LocalDate.now().plusDays(day).atTime(20, 0);
					JSONObject slot = o("_id", be.newId(), "summary", pf[0], "account", id, "capacity", Integer.parseInt(f[5]),
							"capacityLeft", Integer.parseInt(f[5]), "deleted", false, "dateStart", local.format(start),
							"dateEnd", local.format(start.plusHours(2)), "products", new JSONArray().put(pid));
					be.slots.put(slot.optString("_id"), slot);
					slots.put(slot);
				}
				products.put(o("id", pid, "name", pf[0], "price", Integer.parseInt(pf[1]), "description", pf[2], "rating", 0,
						"active", true, "deleted", false, "images", new JSONArray().put(image), "timeslots", slots));
			}
			be.venues.put(id, o("id", id, "name", f[0], "location", f[1], "address", f[2], "lat", Double.parseDouble(f[3]),
					"lng", Double.parseDouble(f[4]), "phone", "+31 20 000 0000", "publicEmail", "info@" + id + ".example",
					"description", f[0] + " in " + f[1] + ".", "reservationsEnabled", true, "primaryImage", image,
					"images", new JSONArray().put(image), "products", products, "reviews", new JSONArray()));
		}
	}

	/** A new user, named after its Facebook account, with one picture (as Facebook's profile picture would give). */
	static User user(Backend be, String fb, String gender, String genderIn, String dob, String about) {
		User u = new User();
		u.id = be.newId();
		u.fb = fb;
		u.firstName = u.fullName = fb.substring(0, 1).toUpperCase(Locale.ROOT) + fb.substring(1);
		u.email = fb + "@example.com";
		u.gender = gender;
		u.genderIn = genderIn;
		u.dob = dob;
		u.about = about;
		u.images.add(picture(be, fb + "-" + u.id, true));
		be.users.put(u.id, u);
		return u;
	}

	/** Draws a PNG (a person's silhouette or a glass on a colour taken from the hash) and stores it under hash. */
	static String picture(Backend be, String hash, boolean person) {
		BufferedImage im = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.getHSBColor((hash.hashCode() & 0xff) / 255f, 0.45f, 0.75f));
		g.fillRect(0, 0, 512, 512);
		g.setColor(Color.WHITE);
		if (person) {
			g.fillOval(176, 80, 160, 160);
			g.fillOval(96, 272, 320, 320);
		} else {
			g.fillRect(186, 120, 140, 200);
			g.fillRect(246, 320, 20, 100);
			g.fillRect(186, 420, 140, 20);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, "png", out);
		} catch (java.io.IOException e) { throw new IllegalStateException(e); }
		be.media.put(hash, new Object[] { out.toByteArray(), "image/png" });
		return hash;
	}
}
