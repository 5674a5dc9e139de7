/*
 * Tests ComponentRegistry's two independent stores: an entry list that ignores repeated adds, and
 * a name map that reads empty or null names as null. Removing from one store leaves the other
 * untouched. The singleton test undoes its changes, because its state is shared.
 */
package app.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ComponentRegistryTest {

	@Test
	public void registryKeepsAListWithoutDuplicatesAndANameMap(){
		ComponentRegistry registry = ComponentRegistry.getInstance();
		Component button = new Component();
		registry.addEntry(button);
		// Adding the same component twice still leaves one entry.
		registry.addEntry(button);
		registry.putByName("button", button);
		assertEquals(1, registry.getEntries().size());
		assertSame(button, registry.getByName("button"));
		registry.removeEntry(button);
		registry.removeByName("button");
		assertEquals(0, registry.getEntries().size());
		assertNull(registry.getByName("button"));
	}

	@Test
	public void emptyNamesGiveNullAndTheStoresAreIndependent(){
		ComponentRegistry registry = new ComponentRegistry();
		Component listed = new Component();
		Component named = new Component();
		registry.putByName("", named);
		registry.putByName(null, named);
		assertNull(registry.getByName(""));
		assertNull(registry.getByName(null));

		registry.addEntry(listed);
		registry.putByName("listed", listed);
		registry.removeEntry(listed);
		// Removing the list entry does not affect the name mapping.
		assertSame(listed, registry.getByName("listed"));
		registry.addEntry(listed);
		registry.removeByName("listed");
		assertEquals(1, registry.getEntries().size());
	}
}
