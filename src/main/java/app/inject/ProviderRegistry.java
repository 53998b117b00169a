/*
 * Builds a lookup from component class to provider out of a set of ComponentEntry objects, copying
 * each one into the providers map when it is constructed.
 */
package app.inject;

import com.google.firebase.inject.Provider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ProviderRegistry {

    public final Map providers = new HashMap();

    public ProviderRegistry(Set set) {
        // The raw set is cast without a check, so an element that is not a ComponentEntry fails
        // here with ClassCastException. Entries with the same class overwrite each other, and the
        // last one in set iteration order wins.
        for (ComponentEntry entry : (Set<ComponentEntry>) set) {
            providers.put(entry.getComponentClass(), entry.getProvider());
        }
    }

    public static class ComponentEntry {

        public final Class componentClass;
        public final Provider provider;

        public ComponentEntry(Class componentClass, Provider provider) {
            this.componentClass = componentClass;
            this.provider = provider;
        }

        public final Provider getProvider() {
            return provider;
        }

        public final Class getComponentClass() {
            return componentClass;
        }
    }

}
