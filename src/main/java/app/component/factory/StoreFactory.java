/*
 * Builds a CommonClientHolder from the container's MlKitOptions; RegistryFactory hands this holder
 * out through a provider keyed by the ModelComponent class.
 */
package app.component.factory;

import app.mlkit.CommonClientHolder;
import app.options.MlKitOptions;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class StoreFactory implements ComponentFactory {
  public static final StoreFactory INSTANCE = new StoreFactory();

  @Override
  public final Object create(final ComponentContainer component) {
    return new CommonClientHolder(component.get(MlKitOptions.class));
  }
}
