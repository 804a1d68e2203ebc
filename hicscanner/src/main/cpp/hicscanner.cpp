// The native recognizer behind io.gallero.hicscanner.HICRecognizer: it turns the given image into
// a grey Leptonica image, optionally finds the card in it, reads the front of a European Health
// Insurance Card with Tesseract and validates the fields it read.
#include <jni.h>

#include <leptonica/allheaders.h>
#include <tesseract/baseapi.h>
#include <tesseract/resultiterator.h>

#include <algorithm>
#include <cctype>
#include <cmath>
#include <memory>
#include <string>
#include <vector>

namespace {

// HealthInsuranceCardDetectionStatus and HealthInsuranceCardFieldType codes
enum Status { SUCCESS = 0, FAILED_DETECTION = 1, FAILED_VALIDATION = 2 };
enum FieldType {
    SURNAME, GIVEN_NAME, DATE_OF_BIRTH, PERSONAL_IDENTIFICATION_NUMBER, INSTITUTION_NUMBER,
    INSTITUTION_NAME, CARD_NUMBER, CARD_EXPIRATION_DATE, FIELD_TYPE_COUNT
};
// HealthInsuranceCardValidationType.EHIC's code
const int VALIDATION_EHIC = 1;
// an ID-1 card is 85.6 by 54 mm; a region within 15 % of that is taken as the card
const double CARD_ASPECT = 85.6 / 54.0;
const double CARD_ASPECT_TOLERANCE = 0.15;

struct Recognizer {
    tesseract::TessBaseAPI tesseract;
    int validationType;
};

struct Field {
    int type;
    std::string value;
    double confidence;
};

struct Word {
    std::string text;
    float confidence;
};

struct PixDeleter {
    void operator()(PIX *pix) const { pixDestroy(&pix); }
};
using PixPtr = std::unique_ptr<PIX, PixDeleter>;

int grey(int red, int green, int blue) { return (red * 299 + green * 587 + blue * 114) / 1000; }

// A grey image whose pixel (x, y) is value(x, y).
template <typename Value>
PixPtr greyImage(int width, int height, Value value) {
    PixPtr pix(pixCreate(width, height, 8));
    for (int y = 0; y < height; y++) {
        l_uint32 *line = pixGetData(pix.get()) + y * pixGetWpl(pix.get());
        for (int x = 0; x < width; x++) SET_DATA_BYTE(line, x, value(x, y));
    }
    return pix;
}

// The luminance plane of an NV21 frame; null when the buffer can't hold the frame.
PixPtr fromNV21(JNIEnv *env, jbyteArray nv21, jint width, jint height) {
    if (width <= 0 || height <= 0 || env->GetArrayLength(nv21) < (jlong) width * height * 3 / 2) {
        return nullptr;
    }
    std::vector<jbyte> luminance((size_t) width * height);
    env->GetByteArrayRegion(nv21, 0, width * height, luminance.data());
    return greyImage(width, height,
                     [&](int x, int y) { return (l_uint8) luminance[(size_t) y * width + x]; });
}

// The grey image decoded from JPEG bytes; null when they don't decode.
PixPtr fromJPEG(JNIEnv *env, jbyteArray jpeg) {
    std::vector<jbyte> bytes(env->GetArrayLength(jpeg));
    env->GetByteArrayRegion(jpeg, 0, (jsize) bytes.size(), bytes.data());
    PixPtr decoded(pixReadMem(reinterpret_cast<const l_uint8 *>(bytes.data()), bytes.size()));
    return decoded ? PixPtr(pixConvertTo8(decoded.get(), 0)) : nullptr;
}

// The grey image of a Bitmap, read through its own getWidth, getHeight and getPixels.
PixPtr fromBitmap(JNIEnv *env, jobject bitmap) {
    jclass bitmapClass = env->GetObjectClass(bitmap);
    jint width = env->CallIntMethod(bitmap, env->GetMethodID(bitmapClass, "getWidth", "()I"));
    jint height = env->CallIntMethod(bitmap, env->GetMethodID(bitmapClass, "getHeight", "()I"));
    if (env->ExceptionCheck() || width <= 0 || height <= 0) return nullptr;
    jintArray argb = env->NewIntArray(width * height);
    env->CallVoidMethod(bitmap, env->GetMethodID(bitmapClass, "getPixels", "([IIIIIII)V"),
                        argb, 0, width, 0, 0, width, height);
    if (env->ExceptionCheck()) return nullptr;
    std::vector<jint> pixels((size_t) width * height);
    env->GetIntArrayRegion(argb, 0, width * height, pixels.data());
    return greyImage(width, height, [&](int x, int y) {
        jint color = pixels[(size_t) y * width + x];
        return grey((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);
    });
}

// The part of the image inside the area, clipped to the image; null when nothing is left.
PixPtr cropToArea(PixPtr pix, jint left, jint top, jint width, jint height) {
    if (!pix) return nullptr;
    jlong x0 = std::max<jlong>(left, 0), y0 = std::max<jlong>(top, 0);
    jlong x1 = std::min<jlong>((jlong) left + width, pixGetWidth(pix.get()));
    jlong y1 = std::min<jlong>((jlong) top + height, pixGetHeight(pix.get()));
    if (x1 <= x0 || y1 <= y0) return nullptr;
    BOX *box = boxCreate((l_int32) x0, (l_int32) y0, (l_int32) (x1 - x0), (l_int32) (y1 - y0));
    PixPtr cropped(pixClipRectangle(pix.get(), box, nullptr));
    boxDestroy(&box);
    return cropped;
}

// The largest bright region with an ID-1 card's proportions, cut out of the image, or null.
PixPtr findCard(PIX *pix) {
    PIX *dark = nullptr;
    if (pixOtsuAdaptiveThreshold(pix, pixGetWidth(pix), pixGetHeight(pix), 0, 0, 0.0, nullptr,
                                 &dark) != 0 || !dark) {
        return nullptr;
    }
    PixPtr bright(pixInvert(nullptr, dark));
    pixDestroy(&dark);
    BOXA *regions = pixConnCompBB(bright.get(), 8);
    BOX *card = nullptr;
    long cardArea = 0;
    for (int i = 0; regions && i < boxaGetCount(regions); i++) {
        l_int32 x, y, width, height;
        boxaGetBoxGeometry(regions, i, &x, &y, &width, &height);
        double aspect = (double) width / height;
        if (std::fabs(aspect / CARD_ASPECT - 1.0) <= CARD_ASPECT_TOLERANCE &&
            (long) width * height > cardArea) {
            boxDestroy(&card);
            card = boxaGetBox(regions, i, L_COPY);
            cardArea = (long) width * height;
        }
    }
    boxaDestroy(&regions);
    if (!card) return nullptr;
    PixPtr cropped(pixClipRectangle(pix, card, nullptr));
    boxDestroy(&card);
    return cropped;
}

std::vector<std::vector<Word>> readLines(tesseract::TessBaseAPI &tesseract, PIX *pix) {
    std::vector<std::vector<Word>> lines;
    tesseract.SetImage(pix);
    if (tesseract.Recognize(nullptr) != 0) return lines;
    std::unique_ptr<tesseract::ResultIterator> word(tesseract.GetIterator());
    if (!word || word->Empty(tesseract::RIL_WORD)) return lines;
    do {
        if (lines.empty() || word->IsAtBeginningOf(tesseract::RIL_TEXTLINE)) lines.emplace_back();
        std::unique_ptr<char[]> text(word->GetUTF8Text(tesseract::RIL_WORD));
        if (text) lines.back().push_back({text.get(), word->Confidence(tesseract::RIL_WORD)});
    } while (word->Next(tesseract::RIL_WORD));
    return lines;
}

bool hasField(const std::vector<Field> &fields, int type) {
    for (const Field &field : fields) {
        if (field.type == type) return true;
    }
    return false;
}

// Adds text[from, to), trimmed, as a field, with the mean confidence of the words it touches.
void addField(std::vector<Field> &fields, int type, const std::string &text,
              const std::vector<size_t> &starts, const std::vector<Word> &words, size_t from,
              size_t to) {
    while (from < to && text[from] == ' ') from++;
    while (to > from && text[to - 1] == ' ') to--;
    if (from == to || hasField(fields, type)) return;
    double sum = 0;
    int count = 0;
    for (size_t i = 0; i < words.size(); i++) {
        if (starts[i] < to && starts[i] + words[i].text.size() > from) {
            sum += words[i].confidence;
            count++;
        }
    }
    fields.push_back({type, text.substr(from, to - from), sum / count / 100.0});
}

// A line "N. value": N from 3 to 9 names the field; field 7 is "number - name".
void parseLine(const std::vector<Word> &words, std::vector<Field> &fields) {
    static const int TYPES[] = {SURNAME, GIVEN_NAME, DATE_OF_BIRTH, PERSONAL_IDENTIFICATION_NUMBER,
                                INSTITUTION_NUMBER, CARD_NUMBER, CARD_EXPIRATION_DATE};
    std::string text;
    std::vector<size_t> starts;
    for (const Word &word : words) {
        if (!text.empty()) text += ' ';
        starts.push_back(text.size());
        text += word.text;
    }
    size_t dot = 0;
    while (dot < text.size() && std::isdigit((unsigned char) text[dot])) dot++;
    if (dot == 0 || dot > 2 || dot >= text.size() || text[dot] != '.') return;
    int number = std::stoi(text.substr(0, dot));
    if (number < 3 || number > 9) return;
    int type = TYPES[number - 3];
    size_t dash = text.find('-', dot + 1);
    if (type == INSTITUTION_NUMBER && dash != std::string::npos) {
        addField(fields, INSTITUTION_NUMBER, text, starts, words, dot + 1, dash);
        addField(fields, INSTITUTION_NAME, text, starts, words, dash + 1, text.size());
    } else {
        addField(fields, type, text, starts, words, dot + 1, text.size());
    }
}

// A DD/MM/YYYY calendar date as YYYYMMDD, or -1.
long dateKey(const std::string &date) {
    if (date.size() != 10 || date[2] != '/' || date[5] != '/') return -1;
    for (size_t i : {0, 1, 3, 4, 6, 7, 8, 9}) {
        if (!std::isdigit((unsigned char) date[i])) return -1;
    }
    int day = std::stoi(date.substr(0, 2)), month = std::stoi(date.substr(3, 2));
    int year = std::stoi(date.substr(6, 4));
    static const int DAYS[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    bool leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    if (month < 1 || month > 12 || day < 1 ||
        day > DAYS[month - 1] + (month == 2 && leap ? 1 : 0)) {
        return -1;
    }
    return year * 10000L + month * 100L + day;
}

bool digitsOnly(const std::string &value) {
    for (char c : value) {
        if (!std::isdigit((unsigned char) c)) return false;
    }
    return !value.empty();
}

int validate(const std::vector<Field> &fields, int validationType) {
    if (fields.empty()) return FAILED_DETECTION;
    if (validationType != VALIDATION_EHIC) return SUCCESS;
    std::string values[FIELD_TYPE_COUNT];
    for (const Field &field : fields) values[field.type] = field.value;
    for (const std::string &value : values) {
        if (value.empty()) return FAILED_VALIDATION;
    }
    long birth = dateKey(values[DATE_OF_BIRTH]), expiry = dateKey(values[CARD_EXPIRATION_DATE]);
    bool valid = birth >= 0 && expiry > birth && digitsOnly(values[INSTITUTION_NUMBER]) &&
                 digitsOnly(values[CARD_NUMBER]) && values[CARD_NUMBER].size() == 20;
    return valid ? SUCCESS : FAILED_VALIDATION;
}

jobject toBitmap(JNIEnv *env, PIX *pix) {
    int width = pixGetWidth(pix), height = pixGetHeight(pix);
    jclass bitmapClass = env->FindClass("android/graphics/Bitmap");
    jclass configClass = env->FindClass("android/graphics/Bitmap$Config");
    jobject argb8888 = env->GetStaticObjectField(
            configClass,
            env->GetStaticFieldID(configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject bitmap = env->CallStaticObjectMethod(
            bitmapClass,
            env->GetStaticMethodID(bitmapClass, "createBitmap",
                                   "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
            width, height, argb8888);
    if (env->ExceptionCheck()) return nullptr;
    std::vector<jint> pixels((size_t) width * height);
    for (int y = 0; y < height; y++) {
        const l_uint32 *line = pixGetData(pix) + y * pixGetWpl(pix);
        for (int x = 0; x < width; x++) {
            jint value = GET_DATA_BYTE(line, x);
            pixels[(size_t) y * width + x] = (jint) 0xff000000 | value << 16 | value << 8 | value;
        }
    }
    jintArray argb = env->NewIntArray(width * height);
    env->SetIntArrayRegion(argb, 0, width * height, pixels.data());
    env->CallVoidMethod(bitmap, env->GetMethodID(bitmapClass, "setPixels", "([IIIIIII)V"), argb, 0,
                        width, 0, 0, width, height);
    return env->ExceptionCheck() ? nullptr : bitmap;
}

jobject toResult(JNIEnv *env, const std::vector<Field> &fields, int status, PIX *image) {
    jclass listClass = env->FindClass("java/util/ArrayList");
    jobject list = env->NewObject(listClass, env->GetMethodID(listClass, "<init>", "()V"));
    jmethodID add = env->GetMethodID(listClass, "add", "(Ljava/lang/Object;)Z");
    jclass fieldClass = env->FindClass("io/gallero/hicscanner/model/HealthInsuranceCardField");
    jmethodID newField = env->GetMethodID(fieldClass, "<init>", "(ILjava/lang/String;D)V");
    for (const Field &field : fields) {
        jstring value = env->NewStringUTF(field.value.c_str());
        jobject item = env->NewObject(fieldClass, newField, field.type, value, field.confidence);
        env->CallBooleanMethod(list, add, item);
        env->DeleteLocalRef(item);
        env->DeleteLocalRef(value);
    }
    jobject debugImage = toBitmap(env, image);
    if (env->ExceptionCheck()) return nullptr;
    jclass resultClass =
            env->FindClass("io/gallero/hicscanner/model/HealthInsuranceCardRecognitionResult");
    jmethodID newResult = env->GetMethodID(resultClass, "<init>",
                                           "(Ljava/util/List;ILandroid/graphics/Bitmap;)V");
    return env->NewObject(resultClass, newResult, list, status, debugImage);
}

// Turns the image upright, finds the card when asked to, reads and validates it.
jobject recognize(JNIEnv *env, jlong handle, PixPtr pix, jint orientation, bool detect) {
    if (!pix) return nullptr;
    int quarterTurns = ((orientation / 90) % 4 + 4) % 4;
    if (quarterTurns != 0) pix.reset(pixRotateOrth(pix.get(), quarterTurns));
    if (!pix) return nullptr;
    auto *recognizer = reinterpret_cast<Recognizer *>(handle);
    if (detect) {
        PixPtr card = findCard(pix.get());
        if (!card) return toResult(env, {}, FAILED_DETECTION, pix.get());
        pix = std::move(card);
    }
    std::vector<Field> fields;
    for (const std::vector<Word> &line : readLines(recognizer->tesseract, pix.get())) {
        parseLine(line, fields);
    }
    return toResult(env, fields, validate(fields, recognizer->validationType), pix.get());
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL
Java_io_gallero_hicscanner_HICRecognizer_ctor(JNIEnv *env, jobject, jstring tessDataPath,
                                               jint validationTypeCode) {
    const char *path = env->GetStringUTFChars(tessDataPath, nullptr);
    auto *recognizer = new Recognizer();
    recognizer->validationType = validationTypeCode;
    if (recognizer->tesseract.Init(path, "eng") != 0) {
        std::string message = std::string("cannot initialise Tesseract from ") + path;
        env->ReleaseStringUTFChars(tessDataPath, path);
        delete recognizer;
        env->ThrowNew(env->FindClass("java/lang/IllegalArgumentException"), message.c_str());
        return 0;
    }
    env->ReleaseStringUTFChars(tessDataPath, path);
    recognizer->tesseract.SetPageSegMode(tesseract::PSM_SINGLE_BLOCK);
    return reinterpret_cast<jlong>(recognizer);
}

JNIEXPORT void JNICALL
Java_io_gallero_hicscanner_HICRecognizer_dtor(JNIEnv *, jobject, jlong nativePtr) {
    delete reinterpret_cast<Recognizer *>(nativePtr);
}

JNIEXPORT void JNICALL
Java_io_gallero_hicscanner_HICRecognizer_setValidationType(JNIEnv *, jobject, jlong nativePtr,
                                                            jint validationTypeCode) {
    reinterpret_cast<Recognizer *>(nativePtr)->validationType = validationTypeCode;
}

// Each input kind has a recognize and a detectAndRecognize entry point, alike but for detection.
#define ENTRY_POINTS(KIND, IMAGE, ...)                                                            \
    JNIEXPORT jobject JNICALL Java_io_gallero_hicscanner_HICRecognizer_recognize##KIND(          \
            JNIEnv *env, jobject, jlong nativePtr, __VA_ARGS__, jint orientation) {              \
        return recognize(env, nativePtr, IMAGE, orientation, false);                             \
    }                                                                                             \
    JNIEXPORT jobject JNICALL Java_io_gallero_hicscanner_HICRecognizer_detectAndRecognize##KIND( \
            JNIEnv *env, jobject, jlong nativePtr, __VA_ARGS__, jint orientation) {              \
        return recognize(env, nativePtr, IMAGE, orientation, true);                              \
    }

ENTRY_POINTS(, fromNV21(env, nv21, width, height), jbyteArray nv21, jint width, jint height)
ENTRY_POINTS(InArea,
             cropToArea(fromNV21(env, nv21, width, height), areaLeft, areaTop, areaWidth,
                        areaHeight),
             jbyteArray nv21, jint width, jint height, jint areaLeft, jint areaTop,
             jint areaWidth, jint areaHeight)
ENTRY_POINTS(JPEG, fromJPEG(env, jpeg), jbyteArray jpeg, jint, jint)
ENTRY_POINTS(Bitmap, fromBitmap(env, image), jobject image)

}  // extern "C"
