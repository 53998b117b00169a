/*
 * Builds a ProviderHolder around a Provider of Hub rather than a Hub itself, so the Hub is
 * resolved only when that provider's get is called.
 */
package app.component.factory;

import app.options.Hub;
import app.options.ProviderHolder;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class ProviderHolderFactory implements ComponentFactory {
    public static final ProviderHolderFactory INSTANCE = new ProviderHolderFactory();

    @Override
    public final Object create(ComponentContainer componentContainer) {
        return new ProviderHolder(componentContainer.getProvider(Hub.class));
    }
}
