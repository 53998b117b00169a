/*
 * Builds a Channel for the Firebase component container, giving it the DefaultValues instance the
 * container resolves; INSTANCE is the one shared factory object.
 */
package app.component.factory;

import app.options.Channel;
import app.options.DefaultValues;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class ChannelFactory implements ComponentFactory {
    public static final ChannelFactory INSTANCE = new ChannelFactory();

    @Override
    public final Object create(ComponentContainer componentContainer) {
        return new Channel(componentContainer.get(DefaultValues.class));
    }
}
