/*
 * Builds a ModelFileHelper from the container's MlKitOptions component, so the helper can only be
 * created once the container can supply those options; INSTANCE is the reusable factory.
 */
package app.component.factory;

import app.model.ModelFileHelper;
import app.options.MlKitOptions;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class CoreServiceFactory implements ComponentFactory {
    public static final CoreServiceFactory INSTANCE = new CoreServiceFactory();

    @Override
    public final Object create(ComponentContainer componentContainer) {
        return new ModelFileHelper(componentContainer.get(MlKitOptions.class));
    }
}
