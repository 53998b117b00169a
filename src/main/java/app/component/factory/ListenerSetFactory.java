/*
 * Builds the ProviderRegistry from the set of every ProviderRegistry.ComponentEntry in the
 * container, gathered with setOf, so entries made elsewhere, such as by RegistryFactory, end up in
 * one registry.
 */
package app.component.factory;

import app.inject.ProviderRegistry;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import java.util.Set;

public final class ListenerSetFactory implements ComponentFactory {
    public static final ListenerSetFactory INSTANCE = new ListenerSetFactory();

    @Override
    public final Object create(ComponentContainer componentContainer) {
        Set setOf = componentContainer.setOf(ProviderRegistry.ComponentEntry.class);
        return new ProviderRegistry(setOf);
    }
}
