package com.cyvolio.walkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The R that aapt builds from src/main/res (written by the build to target/aapt-r) must give every
 * resource the id that R.java gives it, so that the code finds what public.xml pins.
 */
public class ResourceIdsTest {

	private static final String[] TYPES = { "anim", "attr", "color", "dimen", "drawable", "id",
			"layout", "menu", "raw", "string", "style" };

	/** type -> (name -> id) of aapt's R.java; aapt writes it under the package path only with -m. */
	private static Map<String, Map<String, Integer>> aaptR() throws Exception {
		File f = new File("target/aapt-r/com/cyvolio/walkbox/R.java");
		if (!f.exists()) {
			f = new File("target/aapt-r/R.java");
		}
		String src = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		Map<String, Map<String, Integer>> r = new HashMap<String, Map<String, Integer>>();
		Map<String, Integer> cur = null;
		Matcher m = Pattern.compile("class (\\w+) \\{|public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);").matcher(src);
		while (m.find()) {
			if (m.group(1) != null) {
				cur = new HashMap<String, Integer>();
				r.put(m.group(1), cur);
			} else if (cur != null) {
				cur.put(m.group(2), Integer.decode(m.group(3)));
			}
		}
		return r;
	}

	@Test
	public void aaptIdsEqualRJava() throws Exception {
		Map<String, Map<String, Integer>> aapt = aaptR();
		for (String type : TYPES) {
			Class<?> c = Class.forName("com.cyvolio.walkbox.R$" + type);
			Map<String, Integer> ids = aapt.containsKey(type) ? aapt.get(type) : new HashMap<String, Integer>();
			for (Map.Entry<String, Integer> e : ids.entrySet()) {
				assertEquals("R." + type + "." + e.getKey(), (int) e.getValue(), c.getField(e.getKey()).getInt(null));
			}
			if (type.equals("layout")) {
				continue;
			}
			for (Field f : c.getFields()) {
				if (f.getType() == int.class && Modifier.isStatic(f.getModifiers())) {
					assertTrue("aapt lacks R." + type + "." + f.getName(), ids.containsKey(f.getName()));
				}
			}
		}
	}
}
