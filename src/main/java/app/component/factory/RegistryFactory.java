/*
 * Creates a ProviderRegistry.ComponentEntry that pairs the ModelComponent class with a provider of
 * CommonClientHolder; ListenerSetFactory gathers entries of this type with setOf to build the
 * ProviderRegistry.
 */
package app.component.factory;

import app.inject.ModelComponent;
import app.inject.ProviderRegistry;
import app.mlkit.CommonClientHolder;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class RegistryFactory implements ComponentFactory {
    public static final RegistryFactory INSTANCE = new RegistryFactory();

    @Override
    public final Object create(ComponentContainer componentContainer) {
        return new ProviderRegistry.ComponentEntry(ModelComponent.class, componentContainer.getProvider(CommonClientHolder.class));
    }
}
