/*
 * Defines four fixed regional medicine catalogues and stores which one the user has selected. Each
 * catalogue holds an integer id, arrays of group, form and unit strings, and a source name. The
 * static methods read and write the selected id and an update-check flag in the default shared
 * preferences, turning the stored int back into one of the four constants through matching switch
 * statements. The instance methods query drug records through DAOs built for this catalogue's id
 * over the database from MedicineApp.getDatabase(). findByName first resolves a name to a medicine
 * id through the scanner index, then loads the record by that id.
 */
package app.medication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drabefen.medicinechest.R;

import app.core.MedicineApp;
import app.medicine.dao.MedicineDatabaseDao;
import app.medicine.dao.ScannerIndexDao;

/**
 * The constructor is private, so the four public constants are the only instances. Code here tells
 * them apart by their integer id, not by reference: preferences store only the id, and loadCurrent
 * and getDisplayName switch on it.
 */
public class MedicineDatabase {

    /**
     * Catalogue with id 0. loadCurrent falls back to it when no selection is stored or the stored
     * id matches no other case, and getDisplayName does the same. It is the only constant built
     * with a null source name, so getSourceName returns null for it and callers must allow for
     * that.
     */
    public static final MedicineDatabase
            international = new MedicineDatabase(
            0,
            // medication groups
            new String[]{"analgesic", "anti-inflammatory", "antiallergic", "antibiotics",
                    "antidepressant", "antidiarrheal", "antiemetic", "antiepileptic",
                    "antimigraine", "antiphlogistic", "antiseptic", "antitumor", "antitussive",
                    "antiviral", "contraceptive", "dental", "diuretic", "expectorant", "homeopathic",
                    "immunomodulator", "immunostimulant", "laxative", "psychoactivator",
                    "sleeping pill", "vitamins"},
            // medication forms
            new String[]{"aerosol", "balm", "gas", "gel", "granule", "diagnostic kit", "drops",
                    "gum", "liquid", "capsules", "concentrate", "cream", "lyophilisate",
                    "ointment", "oil", "tincture", "paste", "lozenges", "pills", "patches",
                    "powder", "syrup", "spray", "suppositories", "suspension", "tablets",
                    "extract", "elixir", "emulsion"},
            // medication units
            new String[]{"ampule", "application", "applicator", "capsule", "drop", "g", "glass",
                    "injection", "kit", "mg", "ml", "package", "patch", "pill", "puff",
                    "suppositories", "tablespoon", "teaspoon", "vial"},
            null
    );

    /**
     * Catalogue with id 1, holding Russian-language groups, forms and units and the source name
     * "grls". Its group list is far longer than the international one. Its arrays are separate
     * instances, so changing one catalogue's lists leaves the others untouched.
     */
    public static final MedicineDatabase
            russian = new MedicineDatabase(
            1,
            new String[] {
                    "ОРЗ",
                    "аллерген",
                    "анальгетик",
                    "ангиопротекторное средство",
                    "андроген",
                    "анестетик",
                    "антацид",
                    "антиангинальное средство",
                    "антиандроген",
                    "антиаритмическое средство",
                    "антиастеническое средство",
                    "антибиотик",
                    "антигельминтное средство",
                    "антигестаген",
                    "антигипоксантное средство",
                    "антидепрессант",
                    "антикоагулянтное средство",
                    "антиоксидантное средство",
                    "антипаратиреоидное средство",
                    "антисептик",
                    "антитела",
                    "антитиреоидное средство",
                    "антитромботическое средство",
                    "антиэстрогенное средство",
                    "биостимулирующее средство",
                    "бронходилатирующее средство",
                    "бронхолитическое средство",
                    "вазодилатирующее средство",
                    "вакцина",
                    "веносклерозирующее средство",
                    "венотонизирующее средство",
                    "ветрогонное средство",
                    "витамины",
                    "вспомогательное вещество",
                    "ганглиоблокатор",
                    "гастропротекторное средство",
                    "гемоконсервант",
                    "гемостатическое средство",
                    "гепатопротекторное средство",
                    "гестаген",
                    "гипоазотемическое средство",
                    "гипогликемическое средство",
                    "гиполипидемическое средство",
                    "гипотензивное средство",
                    "гистамин",
                    "глобулин",
                    "глюкокортикостероид",
                    "гомеопатическое средство",
                    "гормон роста",
                    "дезинтоксикационное средство",
                    "дерматопротекторное средство",
                    "диагностическое средство",
                    "диуретическое средство",
                    "желчегонное средство",
                    "заменитель сахара",
                    "иммуноглобулин",
                    "иммунодепрессант",
                    "иммунодепрессивное средство",
                    "иммуномодулирующее средство",
                    "иммуностимулирующее средство",
                    "ингибитор",
                    "кардиоплегическое средство",
                    "кардиотоническое средство",
                    "кератолитическое средство",
                    "кератопротекторное средство",
                    "комплексообразующее средство",
                    "контрацептивное средство",
                    "коронародилатирующее средство",
                    "лечебно-профилактическое средство",
                    "медицинские иммунобиологические  препараты",
                    "местноанестезирующее средство",
                    "местнораздражающее средство",
                    "метаболическое средство",
                    "минералокортикостероид", // mineralocorticoid
                    "миорелаксант",
                    "мультиминерал",
                    "н-холиномиметик",
                    "нейролептик",
                    "ноотропное средство",
                    "нормотимическое средство",
                    "обволакивающее средство",
                    "общетонизирующее средство",
                    "осмотическое слабительное средство",
                    "отхаркивающее",
                    "пищеварительное ферментное средство",
                    "плазмозамещающее средство",
                    "пластырь",
                    "поливитамин",
                    "потогонное средство",
                    "препарат железа",
                    "препарат калия",
                    "препарат калия и магния",
                    "препарат кальция",
                    "препарат крови",
                    "препарат магния",
                    "препарат селена",
                    "препарат фтора",
                    "препарат цинка",
                    "противоаллергическое средство",
                    "противовирусное средство",
                    "противовомикробное средство",
                    "противовоспалительное средство",
                    "противоглаукомное средство",
                    "противогрибковое средство",
                    "противодиарейное средство",
                    "противокашлевое средство",
                    "противоклимактерическое средство",
                    "противоконгестивное средство",
                    "противомалярийное средство",
                    "противомигренозное средство",
                    "противомикробное средство",
                    "противоопухолевое средство",
                    "противопаркинсоническое средство",
                    "противоподагрическое средство",
                    "противопротозойное средство",
                    "противорвотное средство",
                    "противотуберкулезное средство",
                    "противочесоточное средство",
                    "противоэпилептическое средство",
                    "противоязвенное средство",
                    "психостимулирующее средство",
                    "радиопротекторное средство",
                    "радиофармацевтическое средство",
                    "раствор для гемодиализа",
                    "раствор для гемофильтрации",
                    "раствор для перитонеального диализа",
                    "растворитель",
                    "регидратирующее средство",
                    "рентгеноконтрастное средство",
                    "седативное средство",
                    "симпатомиметическое средство",
                    "слабительное средство",
                    "снотворное средство",
                    "соматотропный гормон",
                    "спазмолитическое средство",
                    "средство восстанавливающее баланс электролитов",
                    "средство для ингаляционной анестезии",
                    "средство для парентерального питания",
                    "средство лечения геморроя",
                    "средство лечения заболеваний носа",
                    "средство лечения нефролитиаза",
                    "средство лечения никотиновой зависимости",
                    "средство лечения ожирения",
                    "средство лечения остеопороза",
                    "средство лечения острой порфирии",
                    "средство лечения пептической язвы",
                    "средство лечения преждевременной эякуляции",
                    "средство лечения псориаза",
                    "средство лечения рассеянного склероза",
                    "средство лечения рефлюкс-эзофагита",
                    "средство лечения угревой сыпи",
                    "средство лечения урологических заболеваний",
                    "средство лечения хронического простатита",
                    "средство лечения эректильной дисфункции",
                    "средство уничтожения эктопаразитов",
                    "стимулятор",
                    "стоматологические препараты",
                    "сурфактант",
                    "тиреоидное средство",
                    "транквилизатор",
                    "утеротонизирующее средство",
                    "фермент",
                    "ферментное средство",
                    "фибринолитическое средство",
                    "фолликулостимулирующее средство",
                    "фотосенсибилизирующее средство",
                    "цитокин",
                    "энтеросорбирующее средство",
                    "эстроген",
                    "эубиотик"
            },
            // medication forms
            new String[]{
                    "аэрозоль",
                    "бальзам",
                    "газ",
                    "гель",
                    "горчичники",
                    "гранулы",
                    "губка",
                    "драже",
                    "жевательные резинки",
                    "жидкость",
                    "имплантат",
                    "капли",
                    "капсулы",
                    "карандаши",
                    "концентрат",
                    "крем",
                    "линимент",
                    "лиофилизат",
                    "мазь",
                    "масло",
                    "настойка",
                    "паста",
                    "пастилки",
                    "пеллеты",
                    "пена",
                    "пилюли",
                    "пластырь",
                    "полуфабрикат",
                    "порошок",
                    "раствор",
                    "растворитель",
                    "сбор",
                    "сироп",
                    "сок",
                    "спрей",
                    "субстанция",
                    "суппозитории",
                    "суспензия",
                    "сырье",
                    "таблетки",
                    "трава",
                    "цветки",
                    "шампунь",
                    "экстракт",
                    "эликсир",
                    "эмульсия"
            },
            // medication units
            new String[] {
                    "ампула",
                    "аппликатор",
                    "г",
                    "ингаляция",
                    "инъекция",
                    "капля",
                    "капсула",
                    "мг",
                    "мл",
                    "набор",
                    "пластырь",
                    "применение",
                    "ст.ложка", // stolovaja lozhka
                    "стакан",
                    "суппозитории",
                    "таблетка",
                    "упаковка",
                    "флакон",
                    "ч.ложка" // chainaja lozhka
            },
            "grls"
            );

    /**
     * Catalogue with id 2, source name "orange_book". Its groups and units hold the same strings
     * in the same order as the international catalogue's, but as separate array instances; only
     * the forms array has different content.
     */
    public static final MedicineDatabase
            usa = new MedicineDatabase(
            2,
            // medication groups
            new String[]{"analgesic", "anti-inflammatory", "antiallergic", "antibiotics",
                    "antidepressant", "antidiarrheal", "antiemetic", "antiepileptic",
                    "antimigraine", "antiphlogistic", "antiseptic", "antitumor", "antitussive",
                    "antiviral", "contraceptive", "dental", "diuretic", "expectorant", "homeopathic",
                    "immunomodulator", "immunostimulant", "laxative", "psychoactivator",
                    "sleeping pill", "vitamins"},
            // medication forms
            new String[]{"aerosol", "bar", "capsule", "cloth", "concentrate", "cream", "disc",
                    "dressing", "elixir", "emulsion", "enema", "film", "fiber", "for solution",
                    "for suspension", "gas", "gel", "granule", "gum", "implant", "inhalant",
                    "injectable", "insert", "intrauterine device", "jelly", "liquid", "lotion",
                    "oil", "ointment", "paste", "pastille", "patch", "pellet", "powder", "ring",
                    "shampoo", "soap", "solution for slush", "solution", "sponge",
                    "spray", "suppository", "suspension", "swab", "syrup", "system",
                    "tablet", "tampon", "tape", "troche"},
            // medication units
            new String[]{"ampule", "application", "applicator", "capsule", "drop", "g",
                    "glass", "injection", "kit", "mg", "ml", "package", "patch", "pill", "puff",
                    "suppositories", "tablespoon", "teaspoon", "vial"},
            "orange_book"
            );

    /**
     * Catalogue with id 3, holding Ukrainian-language groups, forms and units and the source name
     * "ukraine". As with every constant, its id must match the case labels in loadCurrent and
     * getDisplayName, or a saved selection will read back as the international catalogue.
     */
    public static final MedicineDatabase
            ukraine = new MedicineDatabase(
            3,
            // medication groups
            new String[]{
                    "алерген",
                    "анальгетик",
                    "ангіопротекторний засіб",
                    "андроген",
                    "анестетик",
                    "антацид",
                    "антиангінальний засіб",
                    "антиандроген",
                    "антиаритмічний засіб",
                    "антиастенічний засіб",
                    "антибіотик",
                    "антигельмінтний засіб",
                    "антигестаген",
                    "антигіпоксантний засіб",
                    "антидепресант",
                    "антиестрогенний засіб",
                    "антикоагулянтний засіб",
                    "антиоксидантний засіб",
                    "антипаратиреоїдний засіб",
                    "антисептик",
                    "антитиреоїдний засіб",
                    "антитромботичний засіб",
                    "антитіла",
                    "бронходилатуючий засіб",
                    "бронхолітичний засіб",
                    "біостимулюючий засіб",
                    "вазодилатуючий засіб",
                    "вакцина",
                    "веносклерозуючий засіб",
                    "венотонізуючий засіб",
                    "відхаркувальний",
                    "вітаміни",
                    "вітрогінний засіб",
                    "гангліоблокатор",
                    "гастропротекторний засіб",
                    "гемоконсервант",
                    "гемостатичний засіб",
                    "гепатопротекторний засіб",
                    "гестаген",
                    "глобулін",
                    "глюкокортикостероїд",
                    "гомеопатичний засіб",
                    "гормон росту",//growth hormone
                    "ГРЗ",//respiratory disease
                    "гіпоазотемічний засіб",
                    "гіпоглікемічний засіб",
                    "гіполіпідемічний засіб",
                    "гіпотензивний засіб",
                    "гістамін",
                    "дезінтоксикаційний засіб",
                    "дерматопротекторний засіб",
                    "допоміжна речовина",
                    "діагностичний засіб",
                    "діуретичний засіб",
                    "ентеросорбуючий засіб",
                    "естроген",
                    "еубіотик",//probiotics
                    "жовчогінний засіб",
                    "загальнотонізуючий засіб",
                    "замінник цукру",
                    "засіб відновлює баланс електролітів",
                    "засіб для парентерального харчування",
                    "засіб для інгаляційної анестезії",
                    "засіб знищення ектопаразитів",
                    "засіб лікування вугрового висипу",
                    "засіб лікування геморою",
                    "засіб лікування гострої порфірії",
                    "засіб лікування еректильної дисфункції",
                    "засіб лікування захворювань носа",
                    "засіб лікування нефролітіазу",
                    "засіб лікування нікотинової залежності",
                    "засіб лікування ожиріння",
                    "засіб лікування остеопорозу",
                    "засіб лікування пептичної виразки",
                    "засіб лікування передчасної еякуляції",
                    "засіб лікування псоріазу",
                    "засіб лікування рефлюкс-езофагіту",
                    "засіб лікування розсіяного склерозу",
                    "засіб лікування урологічних захворювань",
                    "засіб лікування хронічного простатиту",
                    "імуноглобулін",
                    "імунодепресант",
                    "імунодепресивний засіб",
                    "імуномодулюючий засіб",
                    "імуностимулюючий засіб",
                    "інгібітор",
                    "кардіоплегічний засіб",
                    "кардіотонічний засіб",
                    "кератолітичний засіб",
                    "кератопротекторний засіб",
                    "комплексообразующее засіб",
                    "контрацептивний засіб",
                    "коронароділатірующее засіб",
                    "лікувально-профілактичний засіб",
                    "медичні імунобіологічні препарати",
                    "метаболічний засіб",
                    "мультимінерал",
                    "мінералокортикостероїд",
                    "міорелаксант",
                    "місцевоанестезуючий засіб",
                    "місцевоподразнювальний засіб",
                    "н-холіноміметік",
                    "нейролептик",
                    "ноотропний засіб",
                    "нормотіміческое засіб",
                    "обволікаючий засіб",
                    "осмотичний проносний засіб",
                    "плазмозамінний засіб",
                    "пластир",
                    "полівітамінний",
                    "потогінний засіб",
                    "препарат заліза",
                    "препарат Кальцію",
                    "препарат калію і магнію",
                    "препарат калію",
                    "препарат крові",
                    "препарат магнію",
                    "препарат селену",
                    "препарат фтору",
                    "препарат цинку",
                    "проносний засіб",
                    "протиалергічний засіб",
                    "протиблювотний засіб",
                    "противиразковий засіб",
                    "противомикробное засіб",
                    "противірусний засіб",
                    "протиглаукомний засіб",
                    "протигрибковий засіб",
                    "протидіарейний засіб",
                    "протиепілептичний засіб",
                    "протизапальний засіб",
                    "протикашльовий засіб",
                    "протиклімактеричний засіб",
                    "протиконгестивний засіб",
                    "протималярійний засіб",
                    "протимігренозний засіб",
                    "протимікробний засіб",
                    "протипаркінсонічний засіб",
                    "протиподагричний засіб",
                    "протипротозойний засіб",
                    "протипухлинний засіб",
                    "протитуберкульозний засіб",
                    "протитуберкульозний засіб",
                    "психостимулюючий засіб",
                    "радіопротекторний засіб",
                    "радіофармацевтичний засіб",
                    "регідратуючий засіб",
                    "рентгеноконтрастний засіб",
                    "розчин для гемодіалізу",
                    "розчин для гемофільтрації",
                    "розчин для перитонеального діалізу",
                    "розчинник",
                    "седативний засіб",
                    "симпатоміметичний засіб",
                    "снодійний засіб",
                    "соматотропний гормон",
                    "спазмолітичний засіб",
                    "стимулятор",
                    "стоматологічні препарати",
                    "сурфактант",
                    "тиреоїдний засіб",
                    "травний ферментний засіб",
                    "транквілізатор",
                    "утеротонізуючий засіб",
                    "фермент",
                    "ферментний засіб",
                    "фолікулостимулюючий засіб",
                    "фотосенсибілізуючий засіб",
                    "фібринолітичний засіб",
                    "цитокін"
            },
            // medication forms
            new String[]{"аерозоль",
                    "бальзам",
                    "газ",
                    "гель",
                    "гранули",
                    "губка",
                    "гірчичники",
                    "драже",
                    "екстракт",
                    "еліксир",
                    "емульсія",
                    "жувальнігумки",
                    "збір",
                    "імплантат",
                    "капсули",
                    "квітки",
                    "концентрат",
                    "краплі",
                    "крем",
                    "лінімент",
                    "ліофілізат",
                    "мазь",
                    "масло",
                    "напівфабрикат",
                    "настоянка",
                    "олівці",
                    "паста",
                    "пастилки",
                    "пелети",
                    "пластир",
                    "порошок",
                    "пігулки",
                    "піна",
                    "розчин",
                    "розчинник",
                    "рідина",
                    "сировина",
                    "сироп",
                    "спрей",
                    "субстанція",
                    "супозиторії",
                    "суспензія",
                    "сік",
                    "таблетки",
                    "трава",
                    "шампунь"},
            // medication units
            new String[]{"ампула",
                    "аплікатор",
                    "г",
                    "застосування",
                    "ін'єкція",
                    "інгаляція",
                    "ї.ложка", // yidalna lozhka - tablespoon
                    "капсула",
                    "крапля",
                    "мг",
                    "мл",
                    "набір",
                    "пластир",
                    "стакан",
                    "супозиторії",
                    "таблетка",
                    "упаковка",
                    "флакон",
                    "ч.ложка" // ch. lozhka - teaspoon
            },
            "ukraine");

    /**
     * Key that identifies the catalogue everywhere outside this object. It is written to
     * preferences by saveCurrent and passed to MedicineDatabaseDao and ScannerIndexDao to scope
     * their queries. Ids 0 to 3 are used, one per constant; an id with no case label would load
     * and display as international.
     */
    private final int id;
    /**
     * Group names in the order given at construction. getGroups returns this same array reference,
     * so any element a caller writes changes the list for every user of this static constant.
     */
    private final String[] groups;
    /**
     * Form names, returned by getForms as the same array reference, so callers should treat the
     * contents as read-only.
     */
    private final String[] forms;
    /**
     * Unit names, returned by getUnits as the same array reference; it is shared state of a static
     * constant, like the group and form arrays.
     */
    private final String[] units;
    /**
     * Source label handed out by getSourceName. It is null for the international catalogue and a
     * non-empty name for the other three.
     */
    private final String sourceName;

    /**
     * Keeps the given array references as they are, without copying, and checks nothing. Each call
     * site passes freshly created array literals, so no two constants share an array.
     */
    private MedicineDatabase(int id, String[] groups, String[] forms, String[] units,
                             String sourceName) {
        this.id = id;
        this.groups = groups;
        this.forms = forms;
        this.units = units;
        this.sourceName = sourceName;
    }

    /**
     * Reads the stored catalogue id from the default shared preferences, using the key from the
     * string resource and the international id as the default. Then it maps that id to a constant.
     * For example, a stored 2 returns usa, an absent key yields 0 and returns international, and a
     * stored 7 reaches the default branch and also returns international. Because every value maps
     * to some constant, the method never returns null.
     */
    public static MedicineDatabase loadCurrent(Context context) {
        final int result = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt(
                        context.getString(R.string.key_preferences_medicine_database_current),
                        international.getId()
                );
        // Case 0 shares its branch with default, so an unknown or out-of-range id falls back to
        // international instead of failing.
        switch (result) {
            case 1:
                return russian;
            case 2:
                return usa;
            case 3:
                return ukraine;
            case 0:
            default:
                return international;
        }
    }

    /**
     * Reads the update-check flag under its resource key. It returns true when the flag has never
     * been written, so checking for updates is on until setCheckForUpdates(context, false) stores
     * an explicit false.
     */
    public static boolean isCheckForUpdates(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(
                        context.getString(
                                R.string
                                        .key_preferences_medicine_database_check_for_updates
                        ),
                        true
                );
    }

    /**
     * Picks the localized display string by the catalogue's id, with the same case layout as
     * loadCurrent, so an id with no case label shows the international name. Passing a null
     * database throws a NullPointerException at the getId call, since that call comes before any
     * branch.
     */
    public static String getDisplayName(Context context, MedicineDatabase database) {
        switch (database.getId()) {
            case 1:
                return context.getString(R.string.shared_database_russian);
            case 2:
                return context.getString(R.string.shared_database_usa);
            case 3:
                return context.getString(R.string.shared_database_ukraine);
            case 0:
            default:
                return context.getString(R.string.shared_database_international);
        }
    }

    /**
     * Writes the catalogue's id under the same key that loadCurrent reads, so a later loadCurrent
     * with the same preferences returns a constant with this id.
     */
    public static void saveCurrent(Context context, MedicineDatabase database) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The current value is read with the same international default that loadCurrent uses, so
        // "never stored" and "stored 0" count as the same selection here.
        final int currentValue =
                preferences.getInt(
                        context.getString(R.string.key_preferences_medicine_database_current),
                        international.getId()
                );
        // Skips the editor and the disk write when the selection would not change. For example,
        // saving international while nothing is stored compares 0 with 0 and returns, so the key
        // stays absent; loadCurrent still returns international, because its default is the same
        // id.
        if (currentValue == database.getId()) {
            return;
        }
        // The editor is created only after the comparison above, so a no-op save opens no edit
        // session.
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(
                context.getString(R.string.key_preferences_medicine_database_current),
                database.getId()
        );
        // commit writes synchronously on the calling thread and reports success as a boolean,
        // which this method does not return to its caller.
        editor.commit();
    }

    /**
     * Stores the update-check flag read by isCheckForUpdates. Unlike saveCurrent, it does not
     * compare with the current value first, so every call opens an editor and commits, even when
     * the value is already stored.
     */
    public static void setCheckForUpdates(Context context, boolean isCheck) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // A fresh editor is used for this one key; no other preference is touched in the same
        // edit.
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(
                context.getString(
                        R.string
                                .key_preferences_medicine_database_check_for_updates
                ),
                isCheck
        );
        // commit writes synchronously, so a following isCheckForUpdates call on the same
        // preferences sees the new value.
        editor.commit();
    }

    /**
     * Resolves a name to a drug record in two steps, both scoped to this catalogue's id. First the
     * scanner index maps the name to a medicine id; then the catalogue DAO loads the record by
     * that id. It returns null when the index has no entry for the name. Otherwise it returns
     * whatever getById yields for the id, so a match in the index does not by itself promise a
     * non-null record.
     */
    public DrugInfo findByName(String name) {
        // Both DAOs are built on every call from the same id and the same
        // MedicineApp.getDatabase() result, so the index lookup and the record fetch read the same
        // catalogue.
        final MedicineDatabaseDao dao = new MedicineDatabaseDao(
                id, MedicineApp.getDatabase()
        );
        final ScannerIndexDao scannerIndexDao = new ScannerIndexDao(
                id, MedicineApp.getDatabase()
        );
        // A boxed Integer lets "no entry" come back as null, which a primitive int could not
        // represent.
        final Integer medicineId = scannerIndexDao.findMedicineId(name);
        // Returning here avoids calling getById with a null id; unboxing a null Integer where an
        // int is expected would throw a NullPointerException.
        if (medicineId == null) {
            return null;
        }
        return dao.getById(medicineId);
    }

    /**
     * Returns the shared group array itself, with no copy.
     */
    public String[] getGroups() {
        return groups;
    }

    /**
     * Returns the shared form array itself, with no copy, so writes by a caller are seen by every
     * later caller.
     */
    public String[] getForms() {
        return forms;
    }

    /**
     * Returns the shared unit array itself, with no copy.
     */
    public String[] getUnits() {
        return units;
    }

    /**
     * The id is what saveCurrent persists and what the DAOs use to scope their queries.
     */
    public int getId() {
        return id;
    }

    /**
     * Builds a new MedicineDatabaseDao for this catalogue's id on each call and returns all of
     * that DAO's records. No result is cached in this object, so each call queries the database
     * again.
     */
    public DrugInfo[] getAll() {
        return new MedicineDatabaseDao(
                id,
                MedicineApp.getDatabase()
        ).getAll();
    }

    /**
     * Returns the label given at construction; for the international catalogue this is null.
     */
    public String getSourceName() {
        return sourceName;
    }

}
