package com.jalvifen.hbcomposer;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.stream.IntStream;

// Gestisce il caricamento di file di correzione LCC
public final class LccCorrector {
    // Sigma minima e intervallo della sigma di intensita' del denoiser bilaterale
    private static final int MIN_SIGMA = 10;
    /**
     * The intensity sigma runs from 10 on a white blur pixel to 10 + 300 = 310 on a black one.
     */
    private static final int SIGMA_RANGE = 300;

    // Parametri di correzione
    private String filePath;
    private int minValue;
    private int saturationThreshold;
    private int maxGain;
    /**
     * This is final so the array identity never changes; setters and the copy constructor write
     * into it.
     */
    private final int[] correctionLevels;
    private int noiseReduction;
    private int blurLongSide;
    private int blurShortSide;
    private int horizontalRefPoint;
    private int verticalRefPoint;
    private RefPointMode refPointMode;
    private int refPointRadius;
    private int refPointGain;
    private final boolean correctionLevelsJoined;
    private boolean onlyStructuralCorrection;

    // Variabili per l'anteprima della correzione
    private int width = 0;
    private int height = 0;
    private int cropLeft = 0;
    private int cropTop = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    private Double autoGain = null;
    private ByteBuffer rawData = null;
    private short[] blurredData = null;

    // Costruttore
    public LccCorrector(String filePath, int minValue, int saturationThreshold, RefPointMode refPointMode,
                        int maxGain, int correctionLevelR, int correctionLevelG, int correctionLevelB,
                        int blurLongSide, int blurShortSide, int horizontalRefPoint, int verticalRefPoint,
                        int refPointRadius, int refPointGain, boolean correctionLevelsJoined,
                        boolean onlyStructuralCorrection, int noiseReduction) {
        // Salva i parametri
        this.filePath = filePath;
        // Every field must be set before loadFile runs at the end, because the structural pass
        // reads the blur, reference and level settings.
        this.saturationThreshold = saturationThreshold;
        this.minValue = minValue;
        this.maxGain = maxGain;
        this.blurLongSide = blurLongSide;
        this.blurShortSide = blurShortSide;
        this.horizontalRefPoint = horizontalRefPoint;
        this.verticalRefPoint = verticalRefPoint;
        this.refPointMode = refPointMode;
        this.refPointRadius = refPointRadius;
        this.refPointGain = refPointGain;
        this.correctionLevelsJoined = correctionLevelsJoined;
        this.onlyStructuralCorrection = onlyStructuralCorrection;
        this.noiseReduction = noiseReduction;
        // Crea l'array dei livelli di correzione
        this.correctionLevels = new int[4];
        // Levels are indexed by Bayer position (y & 1) << 1 | (x & 1). Green goes to both 1 and 2,
        // so both green sites of a quad share one level.
        this.correctionLevels[0] = correctionLevelR;
        this.correctionLevels[1] = correctionLevelG;
        this.correctionLevels[2] = correctionLevelG;
        this.correctionLevels[3] = correctionLevelB;
        // Carica il file di correzione
        this.loadFile();
    }

    // Costruttore di copia
    public LccCorrector(LccCorrector other) {
        // Copia parametri e stati dell'istanza esistente
        this.filePath = other.filePath;
        this.saturationThreshold = other.saturationThreshold;
        this.minValue = other.minValue;
        this.maxGain = other.maxGain;
        this.blurLongSide = other.blurLongSide;
        this.blurShortSide = other.blurShortSide;
        this.horizontalRefPoint = other.horizontalRefPoint;
        this.verticalRefPoint = other.verticalRefPoint;
        this.width = other.width;
        this.height = other.height;
        this.cropLeft = other.cropLeft;
        this.cropTop = other.cropTop;
        this.cropWidth = other.cropWidth;
        this.cropHeight = other.cropHeight;
        // The buffers are shared with the other instance, not copied. loadFile below fills them
        // only when the other instance holds none yet, so a structural pass is never run twice.
        this.rawData = other.rawData;
        this.blurredData = other.blurredData;
        this.refPointMode = other.refPointMode;
        this.refPointRadius = other.refPointRadius;
        this.refPointGain = other.refPointGain;
        this.correctionLevelsJoined = other.correctionLevelsJoined;
        this.onlyStructuralCorrection = other.onlyStructuralCorrection;
        this.noiseReduction = other.noiseReduction;
        this.autoGain = other.autoGain;
        // A fresh array means setters on one copy do not change the other.
        this.correctionLevels = new int[4];
        System.arraycopy(other.correctionLevels, 0, this.correctionLevels, 0, this.correctionLevels.length);
        // Carica il file di correzione
        if (this.rawData == null) this.loadFile();
    }

    // Carica un file di correzione usando il percorso salvato
    private void loadFile() {
        // A null or empty path keeps the current data and throws nothing.
        if (this.filePath != null && !this.filePath.isEmpty()) {
            try (ImageFile imageFile = new ImageFile(this.filePath, "r")) {
                // Carica i dati di correzione
                this.rawData = imageFile.getImageBuffer();
                // Size and crop must be set before applyCorrection, which reads them.
                this.width = imageFile.getWidth();
                this.height = imageFile.getHeight();
                this.cropLeft = imageFile.getCropX();
                this.cropTop = imageFile.getCropY();
                this.cropWidth = imageFile.getCropWidth();
                this.cropHeight = imageFile.getCropHeight();
                // Applica solo correzione strutturale se richiesto
                if (this.onlyStructuralCorrection) {
                    // The structural pass runs with the blur settings still in place. The blur is
                    // zeroed only afterwards, so later corrections use the corrected frame without
                    // blurring it again.
                    this.rawData = this.applyCorrection(this.rawData, imageFile.whiteLevel, imageFile.blackLevel);
                    this.blurLongSide = 0;
                    this.blurShortSide = 0;
                }
            } catch (Exception e) {
                // Any failure surfaces unchecked with the path attached. Fields assigned before
                // the failure keep their new values.
                throw new RuntimeException("Error loading LCC file: " + this.filePath, e);
            }
        }
    }

    // Restituisce il percorso del file di correzione
    private String getFilePath() {
        return this.filePath;
    }

    // Imposta il percorso del file di correzione e lo carica
    public final void setFilePath(String filePath) {
        this.filePath = filePath;
        // This reloads at once, so a non-empty path must be readable or a RuntimeException is
        // thrown.
        this.loadFile();
    }

    // Restituisce il valore di soglia minimo
    private int getMinValue() {
        return this.minValue;
    }

    // Imposta il valore di soglia minimo
    private void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    // Restituisce la soglia di saturazione
    private int getSaturationThreshold() {
        return this.saturationThreshold;
    }

    // Imposta la soglia di saturazione
    private void setSaturationThreshold(int saturationThreshold) {
        this.saturationThreshold = saturationThreshold;
    }

    // Restituisce il guadagno massimo di correzione
    private int getMaxGain() {
        return this.maxGain;
    }

    // Imposta il guadagno massimo
    private void setMaxGain(int maxGain) {
        this.maxGain = maxGain;
    }

    // Restituisce il livello di correzione per il canale Rosso
    private int getCorrectionLevelR() {
        return this.correctionLevels[0];
    }

    // Imposta il livello di correzione per il canale Rosso
    private void setCorrectionLevelR(int correctionLevelR) {
        this.correctionLevels[0] = correctionLevelR;
    }

    // Restituisce il livello di correzione per il canale Verde
    private int getCorrectionLevelG() {
        return this.correctionLevels[1];
    }

    // Imposta il livello di correzione per entrambi i canali Verdi (G1 e G2)
    private void setCorrectionLevelG(int correctionLevelG) {
        this.correctionLevels[1] = correctionLevelG;
        this.correctionLevels[2] = correctionLevelG;
    }

    // Restituisce il livello di correzione per il canale Blu
    private int getCorrectionLevelB() {
        return this.correctionLevels[3];
    }

    // Imposta il livello di correzione per il canale Blu
    private void setCorrectionLevelB(int correctionLevelB) {
        this.correctionLevels[3] = correctionLevelB;
    }

    // Restituisce la dimensione orizzontale del blur
    private int getBlurLongSide() {
        return this.blurLongSide;
    }

    // Imposta la dimensione orizzontale del blur
    private void setBlurLongSide(int blurLongSide) {
        this.blurLongSide = blurLongSide;
    }

    // Restituisce la dimensione verticale del blur
    private int getBlurShortSide() {
        return this.blurShortSide;
    }

    // Imposta la dimensione verticale del blur
    private void setBlurShortSide(int blurShortSide) {
        this.blurShortSide = blurShortSide;
    }

    // Restituisce la coordinata X del punto di riferimento
    private int getHorizontalRefPoint() {
        return this.horizontalRefPoint;
    }

    // Imposta la coordinata X del punto di riferimento
    private void setHorizontalRefPoint(int horizontalRefPoint) {
        this.horizontalRefPoint = horizontalRefPoint;
    }

    // Restituisce la coordinata Y del punto di riferimento
    private int getVerticalRefPoint() {
        return this.verticalRefPoint;
    }

    // Imposta la coordinata Y del punto di riferimento
    private void setVerticalRefPoint(int verticalRefPoint) {
        this.verticalRefPoint = verticalRefPoint;
    }

    // Restituisce la modalita' di riferimento
    private RefPointMode getRefPointMode() {
        return this.refPointMode;
    }

    // Imposta la modalita' di riferimento
    private void setRefPointMode(RefPointMode refPointMode) {
        this.refPointMode = refPointMode;
    }

    // Restituisce il raggio del punto di riferimento
    private int getRefPointRadius() {
        return this.refPointRadius;
    }

    // Imposta il raggio del punto di riferimento
    private void setRefPointRadius(int refPointRadius) {
        this.refPointRadius = refPointRadius;
    }

    // Restituisce il guadagno di riferimento
    private int getRefPointGain() {
        return this.refPointGain;
    }

    // Imposta il guadagno di riferimento
    private void setRefPointGain(int refPointGain) {
        this.refPointGain = refPointGain;
    }

    // Restituisce il livello di guadagno calcolato
    public final Double getAutoGain() {
        return this.autoGain;
    }

    // Restituisce il flag di correzione strutturale
    private boolean getOnlyStructuralCorrection() {
        return this.onlyStructuralCorrection;
    }

    // Imposta il flag di correzione strutturale
    private void setOnlyStructuralCorrection(boolean onlyStructuralCorrection) {
        this.onlyStructuralCorrection = onlyStructuralCorrection;
    }

    // Restituisce la riduzione del rumore
    private int getNoiseReduction() {
        return this.noiseReduction;
    }

    // Imposta la riduzione del rumore
    private void setNoiseReduction(int noiseReduction) {
        this.noiseReduction = noiseReduction;
    }

    // Denoiser bilaterale (parallelo, solo fra pixel dello stesso canale Bayer)
    private static int[] bilateralFilter(int[] src, short[] blur, int w, int h, int radius) {
        // Controlla che la dimesione delle immagini sia corretta
        if (src.length != w * h || blur.length != w * h)
            throw new IllegalArgumentException("Image dimensions do not match.");
        // Crea un'array dati che conterra' l'immagine filtrata
        int[] dst = new int[w * h];
        // Genera una mappa del peso spaziale
        double sigmaSpace = radius / 1.5;
        // sigmaSpace is radius / 1.5. For example, radius 3 gives 2, and the corner weight is
        // exp(-18 / 8) ≈ 0.105.
        double[][] spaceMap = new double[radius * 2 + 1][radius * 2 + 1];
        for (int ky = -radius; ky <= radius; ky++) {
            for (int kx = -radius; kx <= radius; kx++) {
                spaceMap[ky + radius][kx + radius] = Math.exp(-(kx * kx + ky * ky) / (2.0 * sigmaSpace * sigmaSpace));
            }
        }
        // Esegue il filtraggio di ogni riga in parallelo
        java.util.stream.IntStream.range(0, h).parallel().forEach(y -> {
            for (int x = 0; x < w; x++) {
                // Salva il valore centrale
                int idx = y * w + x;
                int valCenter = src[idx];
                // Calcola la parita' del pixel
                int parityX = x & 1;
                int parityY = y & 1;
                // Calcola la forza del filtraggio
                int c = blur[idx] & 0xFFFF;
                double r = 1.0 - (c / 65535.0);
                double sigma = MIN_SIGMA + (r * SIGMA_RANGE);
                double denom = 2.0 * sigma * sigma;
                // Calcola il valore in questo pixel usando i pixel vicini
                double sum = 0;
                double wSum = 0;
                for (int ky = -radius; ky <= radius; ky++) {
                    int ny = y + ky;
                    // Controlla i limiti Y
                    if (ny < 0 || ny >= h) continue;
                    for (int kx = -radius; kx <= radius; kx++) {
                        int nx = x + kx;
                        // Only neighbours with the same row and column parity count, so each Bayer
                        // site is averaged only with its own kind.
                        if (nx >= 0 && nx < w && (nx & 1) == parityX && (ny & 1) == parityY) {
                            // Ottieni il pixel vicino
                            int valNb = src[ny * w + nx];
                            // Calcola peso spaziale
                            double wSps = spaceMap[ky + radius][kx + radius];
                            // Calcola peso di intensita'
                            double diff = valCenter - valNb;
                            double wInt = Math.exp(-(diff * diff) / denom);
                            // Peso finale
                            double weightTotal = wSps * wInt;
                            // Aggiungi i valori
                            sum += valNb * weightTotal;
                            wSum += weightTotal;
                        }
                    }
                }
                // Esegui il blend
                int finalVal = (wSum > 0) ? (int)Math.round(sum / wSum) : valCenter;
                // Aggiungi il pixel all'immagine finale
                dst[idx] = clampToRange(finalVal, 65535);
            }
        });
        // Restituisci l'immagine filtrata
        return dst;
    }

    // Esegue un Box Blur nativo sui dati grezzi
    private void applyBoxBlur(int radiusX, int radiusY) {
        // asShortBuffer reads from the current position, so the rewind makes the copy start at the
        // first sample.
        this.rawData.rewind();
        short[] src = new short[this.width * this.height];
        this.rawData.asShortBuffer().get(src);
        this.blurredData = new short[this.width * this.height];
        HbcNativeMethods.nativeBoxBlur(src, this.blurredData, this.width, this.height, radiusX, radiusY,
                this.cropLeft, this.cropTop, this.cropWidth, this.cropHeight, 3, 3);
    }

    // Sfoca una immagine con bayer applicando la sfocatura solo fra pixel dello stesso canale
    private void smoothChannel(short[] src, short[] dst, int w, int h, int rx, int ry, BayerColor color) {
        // Crea un buffer temporaneo e la maschera dei pixel dello stesso colore
        int[] tempBuffer = new int[w * h];
        // The mask is computed once for both passes. GREEN covers both green sites, but each pass
        // stays within one row or column, where green sites share parity.
        boolean[] isActivePixel = new boolean[w * h];
        // Definisci i limiti
        int pRight = this.cropLeft + this.cropWidth;
        int pBottom = this.cropTop + this.cropHeight;
        // Segna i pixel del canale richiesto
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Ottieni il canale del pixel corrente
                BayerColor channel = getBayerColor(x, y);
                // Controlla se e' lo stesso canale della batch
                if (channel == color)
                    isActivePixel[y * w + x] = true;
            }
        }
        // Esegue il blur in parallelo per righe (Solo pixel stessa batch)
        java.util.stream.IntStream.range(0, h).parallel().forEach(y -> {
            for (int x = 0; x < w; x++) {
                if (!isActivePixel[y * w + x]) continue;
                int sum = 0;
                int count = 0;
                // Esegue solo il blur orizzontale
                for (int i = -rx; i <= rx; i++) {
                    // Controlla i limiti dell'immagine
                    int nx = clamp(x + i, this.cropLeft, pRight - 1);
                    int nIdx = y * w + nx;
                    if (isActivePixel[nIdx]) {
                        // Somma il valore del pixel vicino
                        sum += (src[nIdx] & 0xFFFF);
                        count++;
                    }
                }
                // Salva il pixel nel buffer temporaneo
                tempBuffer[y * w + x] = (count > 0) ? (sum / count) : (src[y * w + x] & 0xFFFF);
            }
        });
        // Esegue il blur in parallelo per colonne (Solo pixel stessa batch)
        java.util.stream.IntStream.range(0, w).parallel().forEach(x -> {
            // This runs only after every row is done, since forEach returns when all rows finish.
            // It reads tempBuffer, not src.
            for (int y = 0; y < h; y++) {
                int idx = y * w + x;
                if (!isActivePixel[idx]) continue;
                int sum = 0;
                int count = 0;
                // Esegui solo il blur verticale
                for (int j = -ry; j <= ry; j++) {
                    // Controlla i limiti dell'immagine
                    int ny = clamp(y + j, this.cropTop, pBottom - 1);
                    int nIdx = ny * w + x;
                    if (isActivePixel[nIdx]) {
                        // Ottieni il pixel dal buffer temporaneo e salva la somma
                        sum += tempBuffer[nIdx];
                        count++;
                    }
                }
                // Controlla se ci sono pixel del canale della batch
                int blurredValue = (count > 0) ? (sum / count) : tempBuffer[idx];
                // Averages of 16-bit values fit the short pattern, and integer division truncates,
                // so 7 / 2 gives 3. Pixels of other colours in dst are left unwritten.
                dst[idx] = (short) blurredValue;
            }
        });
    }

    // Metodo unificato per capire il colore in una qualunque matrice Bayer
    private static BayerColor getBayerColor(int x, int y) {
        // The layout is fixed: red at even row and column, blue at odd row and column, green
        // elsewhere. These are indices 0 and 3 of the Bayer index.
        boolean evenRow = (y & 1) == 0;
        boolean evenCol = (x & 1) == 0;
        if (evenRow && evenCol) return BayerColor.RED;
        if (!evenRow && !evenCol) return BayerColor.BLUE;
        return BayerColor.GREEN;
    }

    // Limita un valore tra un minimo e un massimo
    private static int clamp(int val, int min, int max) {
        // This requires min <= max; if min is larger, min is returned.
        return Math.max(min, Math.min(max, val));
    }

    // Controlla se il valore e' compreso tra 0 e maxVal
    private static int clampToRange(int val, int maxVal) {
        if (val < 0) return 0;
        if (val > maxVal) return maxVal;
        return val;
    }

    // Controlla se un punto si trova all'interno di un area circolare definita
    private static boolean isWithinRadius(double pixelX, double pixelY, double areaCenterX, double areaCenterY, double areaRadius) {
        double deltaX = pixelX - areaCenterX;
        double deltaY = pixelY - areaCenterY;
        double distanceSquared = (deltaX * deltaX) + (deltaY * deltaY);
        // Squared distances avoid a square root, and the boundary counts as inside.
        return distanceSquared <= areaRadius * areaRadius;
    }

    // Calcola la media del canale per i pixel di un'area circolare
    private double[] computeChannelAverages(int centerX, int centerY, int percentRadius) {
        // Definici i limiti
        int pRight = this.cropLeft + this.cropWidth;
        int pBottom = this.cropTop + this.cropHeight;
        // Inizializza gli array per le medie e i contatori
        double[] sums = new double[]{0.0, 0.0, 0.0, 0.0};
        int[] counts = new int[]{0, 0, 0, 0};
        // Calcola il raggio di riferimento in base ai parametri ricevuti
        double diagonal = Math.sqrt((cropWidth * cropWidth) + (cropHeight * cropHeight));
        double maxRadius = diagonal / 2.0;
        double calculatedRadius = maxRadius * percentRadius / 100.0;
        // Copia i valori del rawData in un array di short
        short[] shorts = new short[this.width * this.height];
        this.rawData.rewind();
        this.rawData.asShortBuffer().get(shorts);
        // Trova la riga e la colonna di inizio e di stop da controllare
        int startRow = (int)Math.floor(centerY - calculatedRadius);
        // The bounding box is clipped to the crop, so parts of the circle outside it are ignored.
        startRow = Math.max(cropTop, startRow);
        int stopRow = (int)Math.ceil(centerY + calculatedRadius);
        stopRow = Math.min(pBottom - 1, stopRow);
        int startCol = (int)Math.floor(centerX - calculatedRadius);
        startCol = Math.max(cropLeft, startCol);
        int stopCol = (int)Math.ceil(centerX + calculatedRadius);
        stopCol = Math.min(pRight - 1, stopCol);
        // Controlla ogni pixel di ogni riga dell'area circolare intorno al punto di riferimento
        for (int sy = startRow; sy <= stopRow; sy++) {
            for (int sx = startCol; sx <= stopCol; sx++) {
                // Controlla se il pixel e' all'interno dell'area circolare
                if (isWithinRadius(sx, sy, centerX, centerY, calculatedRadius)) {
                    // Converte la posizione del pixel in indice (0-3)
                    int bayerIndex = (sy & 1) << 1 | (sx & 1);
                    // Assegna il valore all'array del rispettivo canale
                    double value = shorts[sy * this.width + sx] & 0xFFFF;
                    // Dark or saturated pixels are excluded from the averages.
                    if (value < this.minValue || value > this.saturationThreshold) continue;
                    sums[bayerIndex] += value;
                    counts[bayerIndex]++;
                }
            }
        }
        // Evita divisioni per zero e restituisci le medie
        for (int i = 0; i < sums.length; ++i)
            if (counts[i] == 0)
                counts[i] = 1;
        // A channel with no usable pixel gets count 1 and so an average of 0.
        return new double[] { sums[0] / counts[0], sums[1] / counts[1], sums[2] / counts[2], sums[3] / counts[3] };
    }

    // Applica le correzioni
    public final ByteBuffer applyCorrection(ByteBuffer sourceData, int maxValue, int blackLevel) {
        // Crea un'array di dati double con i livelli di correzione
        int dataLen = this.width * this.height;
        // Levels are percentages, so 100 gives 1.0 and 50 gives 0.5. The index follows the Bayer
        // position.
        double[] gains = new double[4];
        for (int i = 0; i < this.correctionLevels.length; i++)
            gains[i] = this.correctionLevels[i] / 100.0;
        // Ottieni i dati in ingresso
        sourceData.rewind();
        // Both buffers are rewound because asShortBuffer starts at the current position. The
        // caller's buffer is left at position 0.
        this.rawData.rewind();
        short[] sourceShorts = new short[dataLen];
        sourceData.asShortBuffer().get(sourceShorts);
        // Controlla se le sfocature vanno applicate
        short[] blurShorts;
        // With any blur requested, the reference is the box-blurred LCC. Otherwise it is a plain
        // copy of rawData.
        if (this.blurLongSide > 0 || this.blurShortSide > 0) {
            this.applyBoxBlur(this.blurLongSide, this.blurShortSide);
            blurShorts = this.blurredData;
        } else {
            blurShorts = new short[dataLen];
            this.rawData.asShortBuffer().get(blurShorts);
        }
        // Salva i valori di cropping
        int cl = this.cropLeft - 4;
        int ct = this.cropTop - 4;
        int cr = cl + this.cropWidth + 8;
        int cb = ct + this.cropHeight + 8;
        // Controlla il guadagno di riferimento
        double refGainFactor = (this.correctionLevelsJoined) ? 1.0 : (this.refPointGain / 100.0);
        // Calcola i parametri del punto di riferimento in base alla modalita' impostata
        double[] refAverages = new double[4];
        double percX = this.horizontalRefPoint / 100.0;
        double percY = this.verticalRefPoint / 100.0;
        // Trova la coordinata del punto di riferimento e falla partire da un quadrato pari
        int rx = cl + (int)(this.cropWidth * percX);
        // Clearing bit 0 moves the point to the top-left of a 2x2 quad. For example, 96 + 6000 *
        // 0.5 = 3096 stays, while 3097 becomes 3096, so index 0 is always the red site.
        rx = rx & ~1;
        int ry = ct + (int)(this.cropHeight * percY);
        ry = ry & ~1;
        switch (this.refPointMode) {
            case CUSTOM -> {
                // A radius of zero or less reads the four pixels of that quad. Their order matches
                // the (y & 1) << 1 | (x & 1) index.
                if (this.refPointRadius <= 0) {
                    // In caso di modalita' personalizzata e raggio zero, usa i pixel esatti
                    refAverages[0] = (blurShorts[ry * this.width + rx] & 0xFFFF);
                    refAverages[1] = (blurShorts[ry * this.width + rx + 1] & 0xFFFF);
                    refAverages[2] = (blurShorts[(ry + 1) * this.width + rx] & 0xFFFF);
                    refAverages[3] = (blurShorts[(ry + 1) * this.width + rx + 1] & 0xFFFF);
                } else {
                    // Trova il centro dell'area da controllare
                    refAverages = computeChannelAverages(rx, ry, this.refPointRadius);
                }
            }
            // Any mode other than CUSTOM averages a circle of half the crop diagonal around the
            // point.
            default -> {
                // Controlla un'area grande quanto l'area controllata durante la calibrazione
                refAverages = computeChannelAverages(rx, ry, 100);
            }
        }
        // Inizializza gli array dei valori minimi e massimi registrati
        double[] chMin = new double[] { 65535, 65535, 65535, 65535 };
        double[] chMax = new double[] { 0.0, 0.0, 0.0, 0.0 };
        // Inizializza l'array finale e l'eventuale array intermedio
        short[] finalShorts = new short[dataLen];
        // In joined mode the unclamped doubles are kept, so the global gain is applied before
        // clamping and truncation.
        double[] tempReal = this.correctionLevelsJoined ? new double[dataLen] : null;
        // Riferimenti non riassegnati usati nelle elaborazioni parallele
        double[] targetAverages = refAverages;
        // These effectively final aliases let the lambdas capture the arrays. finalShorts is
        // reassigned later by the noise reduction.
        short[] outputShorts = finalShorts;
        // Applica le correzioni in parallelo
        IntStream.range(0, this.height).parallel().forEach(y -> {
            for (int x = 0; x < this.width; x++) {
                // Ottieni il valore del pixel
                int idx = y * this.width + x;
                // Samples are read as unsigned 16-bit values. Each row writes only its own
                // indices, so the parallel rows do not collide.
                int valCurrent = sourceShorts[idx] & 0xFFFF;
                // Controlla i colori se e' nella zona visibile
                if (x >= cl && x < cr && y >= ct && y < cb) {
                    // Ottieni l'indice del colore
                    int bayerIndex = (y & 1) << 1 | (x & 1);
                    // Ottieni il valore desiderato
                    int valTarget = blurShorts[idx] & 0xFFFF;
                    double areaMask = 1.0;
                    // The mask fades the correction where the LCC is dark or saturated. For
                    // example, minValue 1000 with LCC 500 gives 0.5, and threshold 60000 with LCC
                    // 65000 gives about 0.92.
                    if (valTarget < this.minValue)
                        areaMask = (double) valTarget / this.minValue;
                    else if (valTarget > this.saturationThreshold)
                        areaMask = (double) this.saturationThreshold / valTarget;
                    // Calcola il guadagno richiesto
                    double requiredGain = (targetAverages[bayerIndex] - blackLevel) / (valTarget - blackLevel);
                    // The gain lifts the LCC value to the reference average. For example, average
                    // 20000, LCC 10000 and black level 1000 give 19000 / 9000 ≈ 2.11. Without
                    // joined levels it is also scaled by refPointGain in percent.
                    if (!this.correctionLevelsJoined)
                        requiredGain *= refGainFactor;
                    // Controlla il guadagno di correzione
                    double gain = 1.0 + (requiredGain - 1.0) * gains[bayerIndex] * areaMask;
                    // At level 50% and full mask this gives 1 + (2.11 - 1) * 0.5 ≈ 1.56. Only the
                    // upper bound is enforced, so a gain below 1 darkens the pixel.
                    gain = Math.min(gain, this.maxGain);
                    // Correggi il valore
                    double valCorrected = ((valCurrent - blackLevel) * gain) + blackLevel;
                    // Salva i valori di correzione in base al risultato
                    if (this.correctionLevelsJoined)
                        tempReal[idx] = valCorrected;
                    else
                        outputShorts[idx] = (short) clampToRange((int) valCorrected, maxValue);
                } else {
                    // Outside the widened crop the source is only clamped to maxValue.
                    if (this.correctionLevelsJoined)
                        tempReal[idx] = valCurrent;
                    else
                        outputShorts[idx] = (short) clampToRange(valCurrent, maxValue);
                }
            }
        });
        // Ottieni i minimi e i massimi dei canali per la riduzione del rumore
        if (this.noiseReduction != 0) {
            // Channel minimum and maximum are taken from the LCC reference, not from the corrected
            // image.
            for (int y = Math.max(0, ct); y < Math.min(this.height, cb); y++) {
                for (int x = Math.max(0, cl); x < Math.min(this.width, cr); x++) {
                    int idx = y * this.width + x;
                    int chIdx = (y & 1) << 1 | (x & 1);
                    int val = blurShorts[idx] & 0xFFFF;
                    if (val < chMin[chIdx]) chMin[chIdx] = val;
                    if (val > chMax[chIdx]) chMax[chIdx] = val;
                }
            }
        }
        // Se abilitato, bilancia i canali del sensore
        if (this.correctionLevelsJoined) {
            // Inizializza le liste dei pixel nuovi
            int[] valCounts = new int[maxValue + 1];
            // The histogram has maxValue + 1 slots, so every source value inside the widened crop
            // must be at most maxValue.
            double[] firstTempReal = new double[maxValue + 1];
            // Controlla ogni pixel nell'area di interesse
            for (int y = Math.max(0, ct); y < Math.min(this.height, cb); y++) {
                for (int x = Math.max(0, cl); x < Math.min(this.width, cr); x++) {
                    // Ottieni il valore corretto
                    int idx = y * this.width + x;
                    int valCurrent = sourceShorts[idx] & 0xFFFF;
                    double currentCorrected = tempReal[idx];
                    // Incrementa il contatore dei pixel corrispondente
                    valCounts[valCurrent]++;
                    // Salva il valore corretto minimo per questo valore grezzo
                    if (valCounts[valCurrent] == 1 || currentCorrected < firstTempReal[valCurrent])
                        firstTempReal[valCurrent] = currentCorrected;
                }
            }
            // Cerca il valore piu' alto con piu' posizioni di pixel grezzi
            int refVal = -1;
            // This picks the highest raw value seen at two or more pixels, so a single hot pixel
            // cannot set the reference.
            for (int v = maxValue; v >= 0; v--) {
                if (valCounts[v] > 1) {
                    refVal = v;
                    break;
                }
            }
            // Calcola il guadagno per normalizzare al valore riferimento trovato
            double globalGain = 1.0;
            // This maps the smallest corrected value of refVal back onto refVal. For example,
            // refVal 15000, black 1000 and corrected 17000 give 14000 / 16000 = 0.875. If no value
            // repeats, or refVal is 0, the gain stays 1.0.
            if (refVal > 0 && firstTempReal[refVal] > 0)
                globalGain = (refVal - blackLevel) / (firstTempReal[refVal] - blackLevel);
            // Salva il valore del guadagno calcolato
            this.autoGain = globalGain;
            // Assegna i valori corretti all'immagine finale
            double finalGlobalGain = globalGain;
            IntStream.range(0, this.height).parallel().forEach(y -> {
                for (int x = 0; x < this.width; x++) {
                    // Ottieni l'indice
                    int idx = y * this.width + x;
                    double val = tempReal[idx];
                    // Controlla se il guadagno va applicato alla zona corrente
                    if (x >= cl && x < cr && y >= ct && y < cb)
                        outputShorts[idx] = (short) clampToRange((int) (((val - blackLevel) * finalGlobalGain) + blackLevel), maxValue);
                    else // Applica solo il limite massimo
                        outputShorts[idx] = (short) clampToRange((int) val, maxValue);
                }
            });
        }
        // Controlla se la riduzione del rumore va applicata
        if (this.noiseReduction != 0)
            finalShorts = HbcNativeMethods.bilateralDenoise(finalShorts, blurShorts, width, height,
                    cropLeft, cropTop, cropWidth, cropHeight, chMin, chMax, this.noiseReduction);
        // Crea la sourceData finale contenente le correzioni
        ByteBuffer finalData = ByteBuffer.allocateDirect(dataLen << 1).order(sourceData.order());
        // Inserisci i dati dell'array nell'immagine di uscita
        ShortBuffer finalShortBuffer = finalData.asShortBuffer();
        // The put goes through a view buffer, so finalData keeps position 0 and is ready to read.
        // It holds 2 bytes per sample in the source byte order.
        finalShortBuffer.put(finalShorts);
        // Restituisci l'immagine finale con la correzione
        return finalData;
    }
}
