package app.model;

import com.google.android.gms.common.internal.GmsLogger;

import app.mlkit.MlKitOptions;

/**
 * Holds the directory names under which ML Kit translate, custom and base models are grouped, plus
 * the options object given at construction.
 */
public class ModelFileHelper {

  public static final GmsLogger logger = new GmsLogger("ModelFileHelper", "");

  /**
   * The top level name for all ML Kit translate models. E.g:
   * com.google.mlkit.translate.models.
   */
  public static final String translateModelsDir =
      String.format("com.google.mlkit.%s.models", "translate");

  /**
   * The top level name for all ML Kit custom models. E.g: com.google.mlkit.custom.models.
   */
  public static final String customModelsDir = String.format("com.google.mlkit.%s.models", "custom");

  /**
   * The top level name for all ML Kit base models. E.g: com.google.mlkit.base.models.
   */
  public static final String baseModelsDir = String.format("com.google.mlkit.%s.models", "base");

  /**
   * Set once in the constructor and never replaced; may be null if the caller passes null.
   */
  public final MlKitOptions modelClient;

  public ModelFileHelper(MlKitOptions modelClient) {
    this.modelClient = modelClient;
  }

}
