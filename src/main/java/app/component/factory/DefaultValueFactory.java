/*
 * Supplies the DefaultValues component through DefaultValues.create(), reading nothing from the
 * container, so it depends on no other component.
 */
package app.component.factory;

import app.options.DefaultValues;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class DefaultValueFactory implements ComponentFactory {
  public static final DefaultValueFactory INSTANCE = new DefaultValueFactory();

  @Override
  public final Object create(final ComponentContainer component) {
    return DefaultValues.create();
  }
}
