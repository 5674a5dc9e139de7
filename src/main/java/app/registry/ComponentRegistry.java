package app.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Holds components in two independent stores, a list without duplicates and a name map. Adding to
 * or removing from one never touches the other.
 */
public class ComponentRegistry {

    /**
     * Created lazily on the first call, with no locking.
     */
    public static ComponentRegistry getInstance(){
        if(instance == null){
            instance = new ComponentRegistry();
        }
        return instance;
    }

	public ArrayList<Component> getEntries(){
		return this.entries;
	}
	
	public void removeEntry(Component nameContainer){
		this.entries.remove(nameContainer);
	}

	public Component getByName(String tag){
		// A null or empty name never matches, even if something was stored under that key.
		if(tag == null || tag.length() == 0){
			return null;
		}
		if(namedEntries.containsKey(tag) == false){
			return null;
		}
		return namedEntries.get(tag);
	}
	
	public Collection<Component> getNamedValues(){
		return namedEntries.values();
	}
	
	public void removeByName(String tag){
		if(namedEntries.containsKey(tag) == true){
			namedEntries.remove(tag);
		}
	}
	
	public void putByName(String tag, Component nameContainer){
		namedEntries.put(tag, nameContainer);
	}
	
	/**
	 * Duplicates are detected with equals, so a second equal component is ignored.
	 */
	public void addEntry(Component container){
		if(entries.contains(container) == false){
			entries.add(container);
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
