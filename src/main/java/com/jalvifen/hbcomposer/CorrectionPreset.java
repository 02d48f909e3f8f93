package com.jalvifen.hbcomposer;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rappresenta un preset di correzione, una raccolta di parametri per la calibrazione.
 * Supporta la serializzazione in JSON.
 */
public final class CorrectionPreset implements Serializable {
    // Nome del preset
    @SerializedName("presetName")
    private String presetName;
    /**
     * This defaults to false and is serialized together with the preset.
     */
    @SerializedName("factory")
    private boolean factory = false;

    // Parametri di correzione
    @SerializedName("minThreshold")
    private int minThreshold;
    /**
     * The annotations pin the JSON keys, so renaming a Java field does not change stored presets.
     */
    @SerializedName("saturationThreshold")
    private int saturationThreshold;
    @SerializedName("maxCorrectionGain")
    private int maxCorrectionGain;
    @SerializedName("correctionLevelR")
    private int correctionLevelR;
    @SerializedName("correctionLevelG")
    private int correctionLevelG;
    @SerializedName("correctionLevelB")
    private int correctionLevelB;
    @SerializedName("correctionLevelsJoined")
    private boolean correctionLevelsJoined;
    @SerializedName("onlyStructuralCorrection")
    private boolean onlyStructuralCorrection;
    @SerializedName("noiseReduction")
    private int noiseReduction;
    @SerializedName("blurLongSide")
    private int blurLongSide;
    @SerializedName("blurShortSide")
    private int blurShortSide;
    @SerializedName("refPointMode")
    private RefPointMode refPointMode;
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

    // Costruttore con nome
    public CorrectionPreset(String presetName) {
        // Salva le variabili
        this.presetName = presetName;
    }

    // Imposta il nome del preset
    public final void setPresetName(final String v) { this.presetName = v; }

    // Imposta il valore di Factory
    public final void setFactory(final boolean v) {
        // Salva il valore
        this.factory = v;
    }

    // Imposta il valore di soglia minimo
    public final void setMinThreshold(final int v) { this.minThreshold = v; }

    // Imposta la soglia di saturazione
    public final void setSaturationThreshold(final int v) { this.saturationThreshold = v; }

    // Imposta il guadagno massimo
    public final void setMaxCorrectionGain(final int v) { this.maxCorrectionGain = v; }

    // Imposta il livello di correzione per il canale Rosso
    public final void setCorrectionLevelR(final int v) { this.correctionLevelR = v; }

    // Imposta il livello di correzione per il canale Verde
    public final void setCorrectionLevelG(final int v) { this.correctionLevelG = v; }

    // Imposta il livello di correzione per il canale Blu
    public final void setCorrectionLevelB(final int v) { this.correctionLevelB = v; }

    // Imposta il flag per la correzione del bilanciamento
    public final void setCorrectionLevelsJoined(final boolean v) { this.correctionLevelsJoined = v; }

    // Imposta il flag di correzione solo strutturale
    public final void setOnlyStructuralCorrection(final boolean v) { this.onlyStructuralCorrection = v; }

    // Imposta la riduzione del rumore
    public final void setNoiseReduction(final int v) { this.noiseReduction = v; }

    // Imposta la dimensione orizzontale del blur
    public final void setBlurLongSide(final int v) { this.blurLongSide = v; }

    // Imposta la dimensione verticale del blur
    public final void setBlurShortSide(final int v) { this.blurShortSide = v; }

    // Imposta la posizione orizzontale del punto di riferimento
    public final void setHorizontalRefPoint(final int v) { this.horizontalRefPoint = v; }

    // Imposta la posizione verticale del punto di riferimento
    public final void setVerticalRefPoint(final int v) { this.verticalRefPoint = v; }

    // Imposta il raggio dell'area di riferimento
    public final void setRefPointRadius(final int v) { this.refPointRadius = v; }

    // Imposta la modalita' di calcolo del guadagno di riferimento
    public final void setRefPointMode(final RefPointMode v) { this.refPointMode = v; }

    // Imposta il livello di guadagno raggiunto dal punto di riferimento
    public final void setRefPointGain(final int v) { this.refPointGain = v; }

    // Imposta il flag di controllo del livello di guadagno del punto di riferimento
    public final void setRefPointAutoGain(final boolean v) { this.refPointAutoGain = v; }

    // Restituisce il nome del preset
    public final String getPresetName() { return this.presetName; }

    // Indica se e' impostato come predefinito
    public final boolean getFactory() { return this.factory; }

    // Restituisce il valore di soglia minimo
    public final int getMinThreshold() { return this.minThreshold; }

    // Restituisce la soglia di saturazione
    public final int getSaturationThreshold() { return this.saturationThreshold; }

    // Restituisce il guadagno massimo di correzione
    public final int getMaxCorrectionGain() { return this.maxCorrectionGain; }

    // Restituisce il livello di correzione per il canale Rosso
    public final int getCorrectionLevelR() { return this.correctionLevelR; }

    // Restituisce il livello di correzione per il canale Verde
    public final int getCorrectionLevelG() { return this.correctionLevelG; }

    // Restituisce il livello di correzione per il canale Blu
    public final int getCorrectionLevelB() { return this.correctionLevelB; }

    // Restituisce il flag per la correzione del bilanciamento
    public final boolean getCorrectionLevelsJoined() { return this.correctionLevelsJoined; }

    // Restituisce il flag di correzione strutturale
    public final boolean getOnlyStructuralCorrection() { return this.onlyStructuralCorrection; }

    // Restituisce la riduzione del rumore
    public final int getNoiseReduction() { return this.noiseReduction; }

    // Restituisce la dimensione orizzontale del blur
    public final int getBlurLongSide() { return this.blurLongSide; }

    // Restituisce la dimensione verticale del blur
    public final int getBlurShortSide() { return this.blurShortSide; }

    // Restituisce la posizione orizzontale del punto di riferimento
    public final int getHorizontalRefPoint() { return this.horizontalRefPoint; }

    // Restituisce la posizione verticale del punto di riferimento
    public final int getVerticalRefPoint() { return this.verticalRefPoint; }

    // Restituisce il raggio dell'area di riferimento
    public final int getRefPointRadius() { return this.refPointRadius; }

    // Restituisce la modalita' di calcolo del guadagno di riferimento
    public final RefPointMode getRefPointMode() { return this.refPointMode; }

    // Restituisce il livello di guadagno raggiunto dal punto di riferimento
    public final int getRefPointGain() { return this.refPointGain; }

    // Restituisce il flag di controllo del livello di guadagno del punto di riferimento
    public final boolean getRefPointAutoGain() { return this.refPointAutoGain; }

    // Deserializza i presets
    private static Map<String, CorrectionPreset> parsePresets(String input) {
        // The TreeMap keeps presets sorted by key, and a repeated key keeps the last entry.
        Map<String, CorrectionPreset> map = new TreeMap<>();
        // Dividi ogni preset
        String[] entries = input.split("\\|");
        // Aggiungi ogni preset alla mappa
        for (String entry : entries) {
            // The pipe is escaped because split takes a regex. The key is the text before the
            // first ';', or the whole entry when there is none.
            String[] parts = entry.split(";");
            String key = parts[0];
            map.put(key, new CorrectionPreset(entry));
        }
        // Restituisci la mappa dei preset
        return map;
    }

    // Carica i valori predefiniti delle proprieta'
    public final void loadDefaultValues() {
        // Imposta i valori di default
        this.factory = false;
        // A missing or non-numeric setting throws NumberFormatException. Fields assigned before it
        // keep their new values.
        this.minThreshold = Integer.parseInt(Settings.get("lcc.min.value"));
        this.saturationThreshold = Integer.parseInt(Settings.get("lcc.saturation.threshold"));
        this.maxCorrectionGain = Integer.parseInt(Settings.get("lcc.max.gain"));
        this.correctionLevelR = Integer.parseInt(Settings.get("lcc.correction.level.r.perc"));
        this.correctionLevelG = Integer.parseInt(Settings.get("lcc.correction.level.g.perc"));
        this.correctionLevelB = Integer.parseInt(Settings.get("lcc.correction.level.b.perc"));
        // Boolean.parseBoolean never throws; anything but "true", ignoring case, gives false.
        this.correctionLevelsJoined = Boolean.parseBoolean(Settings.get("lcc.keep.correction.level.joined"));
        this.onlyStructuralCorrection = Boolean.parseBoolean(Settings.get("lcc.only.structural.issues"));
        this.noiseReduction = Integer.parseInt(Settings.get("lcc.noise.reduction"));
        this.blurLongSide = Integer.parseInt(Settings.get("lcc.horizontal.blur"));
        this.blurShortSide = Integer.parseInt(Settings.get("lcc.vertical.blur"));
        this.horizontalRefPoint = Integer.parseInt(Settings.get("lcc.horizontal.ref.point"));
        this.verticalRefPoint = Integer.parseInt(Settings.get("lcc.vertical.ref.point"));
        this.refPointRadius = Integer.parseInt(Settings.get("lcc.ref.point.radius"));
        // The setting stores the enum ordinal, so reordering the RefPointMode constants changes
        // the meaning of saved values. An index out of range throws
        // ArrayIndexOutOfBoundsException.
        this.refPointMode = RefPointMode.values()[Integer.parseInt(Settings.get("lcc.ref.point.mode"))];
        this.refPointGain = Integer.parseInt(Settings.get("lcc.ref.point.gain"));
        this.refPointAutoGain = Boolean.parseBoolean(Settings.get("lcc.ref.point.auto.gain"));
    }

    // Serializza l'oggetto in formato JSON compatto
    @Override
    final public String toString() {
        // The JSON uses the SerializedName keys. Null fields, such as refPointMode before any
        // default is loaded, are omitted by default Gson.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
