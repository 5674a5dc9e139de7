/*
 * Holds components in two separate collections: an insertion-ordered list that rejects duplicates
 * by equals, and a name-keyed map where a later put replaces the earlier entry. The two are never
 * kept in step, so adding to one does not register in the other. getInstance lazily creates the
 * shared instance, and the getters hand out the live collections themselves.
 */
package app.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ComponentRegistry {

    public static ComponentRegistry getInstance(){
        if(instance == null){
            instance = new ComponentRegistry();
        }
        return instance;
    }

	public ArrayList<Component> getEntries(){
		return this.entries;
	}
	
	public void removeEntry(Component component){
		this.entries.remove(component);
	}

	public Component getByName(String name){
		// Null or empty names return null without touching the map.
		if(name == null || name.length() == 0){
			return null;
		}
		if(namedEntries.containsKey(name) == false){
			return null;
		}
		return namedEntries.get(name);
	}
	
	public Collection<Component> getNamedValues(){
		return namedEntries.values();
	}
	
	public void removeByName(String name){
		if(namedEntries.containsKey(name) == true){
			namedEntries.remove(name);
		}
	}
	
	public void putByName(String name, Component component){
		namedEntries.put(name, component);
	}
	
	public void addEntry(Component component){
		if(entries.contains(component) == false){
			entries.add(component);
		}
	}

	public static ComponentRegistry instance;
	public ComponentRegistry(){
        namedEntries = new HashMap<String, Component>();
        entries = new ArrayList<Component>();
    }
	public HashMap<String, Component> namedEntries;
	public ArrayList<Component> entries;
}
