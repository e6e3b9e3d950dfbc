/*
 * Checks four R classes. For each field of each nested type except styleable, the test resolves
 * the name in the app's resources. The id found must equal the field's value, and that value must
 * map back to the same entry name. Names that resolve to nothing must match NOT_WRITTEN exactly.
 */
package me.hada.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every resource the project writes must sit at the id of its committed R field, in each R class. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdTest {
	/** Named in R but used by no code, so not written. */
	private static final Set<String> NOT_WRITTEN = new HashSet<String>(Arrays.asList(
			"drawable/btn_50_selector", "drawable/btn_text_selector", "drawable/enter_arrow",
			"drawable/progress_horizontal", "id/layout_connect", "id/image_gallery", "layout/main",
			"layout/view_image_activity", "string/hello"));

	@Test
	public void writtenResourcesKeepTheirCommittedIds() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Class<?>[] r_classes = { me.hada.share.R.class, me.hada.ui.R.class, me.hada.util.R.class, me.hada.netlib.R.class };
		for (Class<?> r_class : r_classes) {
			Set<String> missing = new TreeSet<String>();
			for (Class<?> type : r_class.getDeclaredClasses()) {
				// Styleable fields hold attribute arrays and indexes, not resource ids, so they
				// cannot be checked this way.
				if (type.getSimpleName().equals("styleable")) {
					continue;
				}
				for (Field field : type.getFields()) {
					String name = type.getSimpleName() + "/" + field.getName();
					// Every R class is looked up under the app's package, so a library's field
					// must resolve there too.
					int id = res.getIdentifier(field.getName(), type.getSimpleName(), "me.hada.share");
					if (id == 0) {
						missing.add(name);
						continue;
					}
					assertEquals(r_class.getName() + " " + name, field.getInt(null), id);
					assertEquals(r_class.getName() + " " + name, field.getName(), res.getResourceEntryName(field.getInt(null)));
				}
			}
			// Equality fails in both directions: each of the four classes must lack exactly these
			// nine names, no more and no fewer.
			assertTrue(r_class.getName() + " unwritten: " + missing, NOT_WRITTEN.equals(missing));
		}
	}
}
