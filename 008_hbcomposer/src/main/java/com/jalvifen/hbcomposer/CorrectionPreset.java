package com.jalvifen.hbcomposer;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serializable container for a complete Composer correction preset.
 *
 * <p>The preset is serialized to JSON with Gson; field names use
 * {@link SerializedName} to fix the JSON keys.</p>
 *
 * <p>An instance is constructed with a name and can be filled with default
 * values via {@link #loadDefaults()}.</p>
 */
public final class CorrectionPreset implements Serializable {

  /**
   * Latest preset schema version.
   */
  private static int CURRENT_VERSION = 2;

  /**
   * This is 0 when a JSON blob has no such key, and migrate treats any value below 2 as an old
   * schema.
   */
  @SerializedName("presetVersion")
  private int presetVersion;

  @SerializedName("presetName")
  private String presetName;

  @SerializedName("factory")
  private boolean factory;

  @SerializedName("minThreshold")
  private int minThreshold;

  @SerializedName("saturationThreshold")
  private int saturationThreshold;

  @SerializedName("correctionLevelR")
  private int correctionLevelR;

  @SerializedName("correctionLevelG")
  private int correctionLevelG;

  @SerializedName("correctionLevelB")
  private int correctionLevelB;

  @SerializedName("correctionLevelsJoined")
  private boolean correctionLevelsJoined;

  /**
   * Independent strength of the brightness/vignetting component.
   * Seeded from correctionLevelG when migrating old presets.
   */
  @SerializedName("vignettingCorrectionLevel")
  private int vignettingCorrectionLevel;

  /**
   * Structural correction toggle; enabled by the migration of old presets.
   */
  @SerializedName("structuralCorrection")
  private boolean structuralCorrection;

  /**
   * Legacy field kept for backward compatibility with old presets.
   * Cleared by {@link #migrate()}.
   */
  @SerializedName("onlyStructuralCorrection")
  private Boolean onlyStructuralCorrection;

  /**
   * Legacy field kept for backward compatibility with old presets.
   * Cleared by {@link #migrate()}.
   */
  @SerializedName("maxCorrectionGain")
  private Integer maxCorrectionGain;

  @SerializedName("noiseReduction")
  private int noiseReduction;

  @SerializedName("blurLongSide")
  private int blurLongSide;

  @SerializedName("blurShortSide")
  private int blurShortSide;

  @SerializedName("refPointMode")
  private CorrectionMode refPointMode;

  @SerializedName("horizontalRefPoint")
  private int horizontalRefPoint;

  @SerializedName("verticalRefPoint")
  private int verticalRefPoint;

  @SerializedName("refPointRadius")
  private int refPointRadius;

  @SerializedName("refPointGain")
  private int refPointGain;

  @SerializedName("refPointAutoGain")
  private boolean refPointAutoGain;

  /**
   * Builds an empty preset carrier identified by the given name.
   * All tunable fields are zero / {@code false} until initialized through
   * {@link #loadDefaults()} or populated from a parsed JSON blob.
   */
  public CorrectionPreset(String presetName) {
    // Gson does not call this constructor when parsing, because there is no no-arg constructor.
    // Parsed presets therefore keep the version from their JSON rather than CURRENT_VERSION.
    this.presetVersion = CURRENT_VERSION;
    this.presetName = presetName;
    this.factory = false;
  }

  /** Renames this preset carrier. */
  public final void setPresetName (String presetName) {
    this.presetName = presetName;
  }

  /** Stores the factory flag. */
  public final void setFactory (boolean factory) {
    this.factory = factory;
  }

  /** Stores the minimum-value threshold parameter. */
  public final void setMinThreshold (int minThreshold) {
    this.minThreshold = minThreshold;
  }

  /** Stores the saturation threshold parameter. */
  public final void setSaturationThreshold (int saturationThreshold) {
    this.saturationThreshold = saturationThreshold;
  }

  /** Stores the R correction level. */
  public final void setCorrectionLevelR (int correctionLevelR) {
    this.correctionLevelR = correctionLevelR;
  }

  /** Stores the G correction level. */
  public final void setCorrectionLevelG (int correctionLevelG) {
    this.correctionLevelG = correctionLevelG;
  }

  /** Stores the B correction level. */
  public final void setCorrectionLevelB (int correctionLevelB) {
    this.correctionLevelB = correctionLevelB;
  }

  /** Stores the R/G/B linked-correction toggle. */
  public final void setCorrectionLevelsJoined (boolean correctionLevelsJoined) {
    this.correctionLevelsJoined = correctionLevelsJoined;
  }

  /** Stores the independent vignetting/structural component level. */
  public final void setVignettingCorrectionLevel(int vignettingCorrectionLevel) {
    this.vignettingCorrectionLevel = vignettingCorrectionLevel;
  }

  /** Stores the structural correction toggle. */
  public final void setStructuralCorrection(boolean structuralCorrection) {
    this.structuralCorrection = structuralCorrection;
  }

  /** Stores the noise reduction parameter. */
  public final void setNoiseReduction (int noiseReduction) {
    this.noiseReduction = noiseReduction;
  }

  /** Stores the horizontal blur parameter. */
  public final void setBlurLongSide (int blurLongSide) {
    this.blurLongSide = blurLongSide;
  }

  /** Stores the vertical blur parameter. */
  public final void setBlurShortSide (int blurShortSide) {
    this.blurShortSide = blurShortSide;
  }

  /** Stores the horizontal reference point offset. */
  public final void setHorizontalRefPoint (int horizontalRefPoint) {
    this.horizontalRefPoint = horizontalRefPoint;
  }

  /** Stores the vertical reference point offset. */
  public final void setVerticalRefPoint (int verticalRefPoint) {
    this.verticalRefPoint = verticalRefPoint;
  }

  /** Stores the reference-point radius. */
  public final void setRefPointRadius (int refPointRadius) {
    this.refPointRadius = refPointRadius;
  }

  /**
   * Selects how the reference point is used.
   */
  public final void setRefPointMode (CorrectionMode refPointMode) {
    this.refPointMode = refPointMode;
  }

  /** Stores the reference-point gain. */
  public final void setRefPointGain (int refPointGain) {
    this.refPointGain = refPointGain;
  }

  /** Stores the reference-point auto-gain toggle. */
  public final void setRefPointAutoGain (boolean refPointAutoGain) {
    this.refPointAutoGain = refPointAutoGain;
  }

  /** Returns the preset display name. */
  public final String getPresetName () {
    return presetName;
  }

  /** Returns the factory flag. */
  public final boolean getFactory() {
    return factory;
  }

  /** Returns the minimum-value threshold parameter. */
  public final int getMinThreshold() {
    return minThreshold;
  }

  /** Returns the saturation threshold parameter. */
  public final int getSaturationThreshold() {
    return saturationThreshold;
  }

  /** Returns the JSON schema version. */
  private int getPresetVersion() { return presetVersion; }

  /** Returns the R correction level. */
  public final int getCorrectionLevelR() {
    return correctionLevelR;
  }

  /** Returns the G correction level. */
  public final int getCorrectionLevelG() {
    return correctionLevelG;
  }

  /** Returns the B correction level. */
  public final int getCorrectionLevelB() {
    return correctionLevelB;
  }

  /** Returns the R/G/B joined toggle. */
  public final boolean getCorrectionLevelsJoined() {
    return correctionLevelsJoined;
  }

  /** Returns the vignetting correction level. */
  public final int getVignettingCorrectionLevel() {
    return vignettingCorrectionLevel;
  }

  /** Returns true when structural correction mode is active. */
  public final boolean getStructuralCorrection() {
    return structuralCorrection;
  }

  /** Returns the noise reduction parameter. */
  public final int getNoiseReduction() {
    return noiseReduction;
  }

  /** Returns the horizontal blur parameter. */
  public final int getBlurLongSide() {
    return blurLongSide;
  }

  /** Returns the vertical blur parameter. */
  public final int getBlurShortSide() {
    return blurShortSide;
  }

  /** Returns the horizontal reference point offset. */
  public final int getHorizontalRefPoint() {
    return horizontalRefPoint;
  }

  /** Returns the vertical reference point offset. */
  public final int getVerticalRefPoint() {
    return verticalRefPoint;
  }

  /** Returns the reference-point radius. */
  public final int getRefPointRadius() {
    return refPointRadius;
  }

  /** Returns the selected reference-point mode. */
  public final CorrectionMode getRefPointMode() {
    return refPointMode;
  }

  /** Returns the reference-point gain. */
  public final int getRefPointGain() {
    return refPointGain;
  }

  /** Returns the reference-point auto-gain toggle. */
  public final boolean getRefPointAutoGain() {
    return refPointAutoGain;
  }

  /** Parses a {@code |}-separated list of serialized presets into a name→preset map. */
  private static Map<String,CorrectionPreset> parsePresets (String presets) {

    // The TreeMap keeps presets sorted by name, and a repeated name replaces the earlier entry.
    Map<String,CorrectionPreset> mapCorrectionPresets = new TreeMap<String,CorrectionPreset>();
    for (String preset: presets.split("\\|")) {
      // The key is the text before the first ';' of each entry.
      mapCorrectionPresets.put(preset.split(";")[0], new CorrectionPreset(preset));
    }
    return mapCorrectionPresets;

  }

  /** Loads the default values from the configuration (see {@link Config}). */
  public final void loadDefaults () {
    this.factory = false;
    // Each key must hold a parsable integer. A missing or malformed value throws
    // NumberFormatException and leaves the preset partly filled.
    this.minThreshold = Integer.parseInt(Config.get("lcc.min.value"));
    this.saturationThreshold = Integer.parseInt(Config.get("lcc.saturation.threshold"));
    this.correctionLevelR = Integer.parseInt(Config.get("lcc.correction.level.r.perc"));
    this.correctionLevelG = Integer.parseInt(Config.get("lcc.correction.level.g.perc"));
    this.correctionLevelB = Integer.parseInt(Config.get("lcc.correction.level.b.perc"));
    this.correctionLevelsJoined = Boolean.parseBoolean(Config.get("lcc.keep.correction.level.joined"));
    // This is the only legacy field read from the configuration. The migrate call below turns it
    // into structuralCorrection and clears it.
    this.onlyStructuralCorrection = Boolean.parseBoolean(Config.get("lcc.only.structural.issues"));
    this.noiseReduction = Integer.parseInt(Config.get("lcc.noise.reduction"));
    this.blurLongSide = Integer.parseInt(Config.get("lcc.horizontal.blur"));
    this.blurShortSide = Integer.parseInt(Config.get("lcc.vertical.blur"));
    this.horizontalRefPoint = Integer.parseInt(Config.get("lcc.horizontal.ref.point"));
    this.verticalRefPoint = Integer.parseInt(Config.get("lcc.vertical.ref.point"));
    this.refPointRadius = Integer.parseInt(Config.get("lcc.ref.point.radius"));
    // The configured value is an index into CorrectionMode.modes(), and an out-of-range value
    // throws ArrayIndexOutOfBoundsException.
    this.refPointMode = CorrectionMode.modes()[Integer.parseInt(Config.get("lcc.ref.point.mode"))];
    this.refPointGain = Integer.parseInt(Config.get("lcc.ref.point.gain"));
    this.refPointAutoGain = Boolean.parseBoolean(Config.get("lcc.ref.point.auto.gain"));
    // Bootstrap presetVersion to 1 so migrate() can run (it's a no-op for
    // presets already at the current version).
    this.presetVersion = 1;
    // Because the version was just set to 1, the migration always runs here. It either seeds
    // vignettingCorrectionLevel from the default G level, or zeroes the levels when the
    // structural-only default is true.
    this.migrate();
	}

  /*
   * Migrates older preset schemas to the current one.
   */
  public final boolean migrate () {

    // A version of 2 or later returns false with nothing changed. A return of true means fields
    // were rewritten and the version is now 2.
    if (this.presetVersion >= CURRENT_VERSION) return false;

    // Boolean.TRUE.equals treats null, meaning the key was absent from the JSON, as false.
    if (Boolean.TRUE.equals(this.onlyStructuralCorrection)) {
      this.structuralCorrection = true;
      // Noise reduction, thresholds and reference-point settings keep their values in this branch.
      this.correctionLevelR = 0;
      this.correctionLevelG = 0;
      this.correctionLevelB = 0;
      // Disable any legacy vignetting/blur contribution too
      this.vignettingCorrectionLevel = 0;
      this.blurLongSide = 0;
      this.blurShortSide = 0;
    } else {
      // Seed the independent component from the G level (clamped to 0..100)
      // and enable structural correction.
      this.structuralCorrection = true;
      // For example, a G level of 130 gives 100, -5 gives 0, and 40 stays 40.
      this.vignettingCorrectionLevel = Math.max(0, Math.min(100, this.correctionLevelG));
    }

    // Nulling these fields keeps them out of the JSON, because Gson skips null fields by default.
    this.onlyStructuralCorrection = null;
    this.maxCorrectionGain = null;
    this.presetVersion = CURRENT_VERSION;
    return true;

  }

  /** Serializes this preset to its JSON representation. */
  @Override
  public final String toString() {
    // Gson does not write the static CURRENT_VERSION, and it omits the cleared legacy fields.
    return new Gson().toJson(this);
  }
 
}
