-- Word database bundled as res/raw/wikileitnerdb (zipped WikiLeitnerdb.s3db).
-- Content is JSON; "examples" holds English and Persian lines joined by \n.
-- Built by make-db.sh, which also fills in each word's "sound" (base64 mp3).
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE Entities (_id INTEGER PRIMARY KEY, EntityId INTEGER, Title TEXT, Content TEXT, CurrentLevel INTEGER, LevelEntranceDate TEXT);

-- Lesson 1
INSERT INTO Entities VALUES (1, 1, 'abandon', '{"id":"1", "lesson":"1",
 "definition":"to leave someone or something forever; to <b>give up</b> completely",
 "persian":"ترک کردن، رها کردن", "pronunciation":"əˈbændən", "syllabus":"a·ban·don",
 "examples":"The crew had to abandon the sinking ship before dawn.\nخدمه مجبور شدند پیش از سپیده‌دم کشتی در حال غرق را ترک کنند.\nNever abandon a friend who needs your help.\nهرگز دوستی را که به کمک تو نیاز دارد رها نکن.\nAfter many failed attempts, she still refused to abandon her dream of becoming a doctor.\nبا وجود تلاش‌های ناموفق فراوان، او حاضر نشد رویای پزشک شدن را کنار بگذارد.",
 "sound":""}', NULL, NULL);
INSERT INTO Entities VALUES (2, 2, 'keen', '{"id":"2", "lesson":"1",
 "definition":"sharp; <b>eager</b>; very interested",
 "persian":"مشتاق، تیزبین", "pronunciation":"ˈkiːn", "syllabus":"keen",
 "examples":"My little brother is keen on football.\nبرادر کوچکم به فوتبال علاقهٔ زیادی دارد.\nAn owl has keen eyes that see well at night.\nجغد چشمانی تیزبین دارد که در شب به‌خوبی می‌بینند.",
 "sound":""}', NULL, NULL);
INSERT INTO Entities VALUES (3, 3, 'jealous', '{"id":"3", "lesson":"1",
 "definition":"afraid that another person will take what you have; wanting what someone else has",
 "persian":"حسود، حسادت‌ورز", "pronunciation":"ˈdʒɛləs", "syllabus":"jeal·ous",
 "examples":"He was jealous of the new car his neighbor bought.\nاو به ماشین تازه‌ای که همسایه‌اش خریده بود حسادت می‌کرد.\nDo not be jealous when others succeed; learn from them.\nوقتی دیگران موفق می‌شوند حسادت نکن؛ از آنها یاد بگیر.",
 "sound":""}', NULL, NULL);
INSERT INTO Entities VALUES (4, 4, 'tact', '{"id":"4", "lesson":"1",
 "definition":"the ability to say and do the right thing without hurting others",
 "persian":"درایت، کاردانی", "pronunciation":"ˈtækt", "syllabus":"tact",
 "examples":"The teacher used great tact when she spoke to the upset parents.\nمعلم هنگام صحبت با والدین ناراحت، با درایت زیادی رفتار کرد.\nTelling a friend the truth without hurting him takes tact.\nگفتن حقیقت به دوست بی‌آنکه دلش را بشکنی، کاردانی می‌خواهد.",
 "sound":""}', NULL, NULL);
INSERT INTO Entities VALUES (5, 5, 'oath', '{"id":"5", "lesson":"1",
 "definition":"a <b>serious promise</b>; also, a curse word",
 "persian":"سوگند، قسم", "pronunciation":"ˈoʊθ", "syllabus":"oath",
 "examples":"The new president took an oath to serve the people.\nرئیس‌جمهور جدید سوگند یاد کرد که به مردم خدمت کند.\nIn court, every witness must speak under oath.\nدر دادگاه هر شاهدی باید با ادای سوگند سخن بگوید.\nHe broke his oath and lost the trust of his friends.\nاو سوگندش را شکست و اعتماد دوستانش را از دست داد.",
 "sound":""}', NULL, NULL);
INSERT INTO Entities VALUES (6, 6, 'vacant', '{"id":"6", "lesson":"1",
 "definition":"empty; not filled or used",
 "persian":"خالی، بی‌سکنه", "pronunciation":"ˈveɪkənt", "syllabus":"va·cant",
 "examples":"There are no vacant seats on the morning train.\nدر قطار صبح هیچ صندلی خالی وجود ندارد.\nThe old house on our street has been vacant for years.\nخانهٔ قدیمی کوچهٔ ما سال‌هاست خالی مانده است.",
 "sound":""}', NULL, NULL);
INSERT INTO Entities VALUES (7, 7, 'hardship', '{"id":"7", "lesson":"1",
 "definition":"something that is hard to bear; difficulty; <b>suffering</b>",
 "persian":"سختی، مشقت", "pronunciation":"ˈhɑːrdʃɪp", "syllabus":"hard·ship",
 "examples":"The family faced great hardship during the long, cold winter.\nخانواده در طول زمستان طولانی و سرد سختی زیادی را تحمل کرد.\nHardship can make a person stronger.\nسختی می‌تواند انسان را قوی‌تر کند.",
 "sound":""}', NULL, NULL);

-- Lesson 2
INSERT INTO Entities VALUES (8, 8, 'gallant', '{"id":"8", "lesson":"2",
 "definition":"<b>brave</b>; showing courage; very polite to women",
 "persian":"دلیر، شجاع", "pronunciation":"ˈɡælənt", "syllabus":"gal·lant",
 "examples":"The gallant firefighter ran into the burning building to save a child.\nآتش‌نشان دلیر برای نجات یک کودک به درون ساختمان در حال سوختن دوید.\nThey made a gallant effort, but they lost the game.\nآنها تلاشی دلیرانه کردند، اما بازی را باختند.",
 "sound":""}', NULL, NULL);
INSERT INTO Entities VALUES (9, 9, 'data', '{"id":"9", "lesson":"2",
 "definition":"<b>facts</b>; information; things known",
 "persian":"داده‌ها، اطلاعات", "pronunciation":"ˈdeɪtə", "syllabus":"da·ta",
 "examples":"The scientists collected data from more than a thousand patients.\nدانشمندان از بیش از هزار بیمار داده جمع‌آوری کردند.\nPlease check the data before you send the report.\nلطفاً پیش از فرستادن گزارش، داده‌ها را بررسی کن.",
 "sound":""}', NULL, NULL);
INSERT INTO Entities VALUES (10, 10, 'unaccustomed', '{"id":"10", "lesson":"2",
 "definition":"<b>not used to</b> something; unusual",
 "persian":"ناآشنا، عادت‌نکرده", "pronunciation":"ˌʌnəˈkʌstəmd", "syllabus":"un·ac·cus·tomed",
 "examples":"Being unaccustomed to the heat, the tourists rested all afternoon.\nگردشگران که به گرما عادت نداشتند، تمام بعدازظهر را استراحت کردند.\nShe was unaccustomed to speaking in front of large crowds.\nاو به سخن گفتن در برابر جمعیت زیاد عادت نداشت.\nThe village boy was unaccustomed to the noise of the big city.\nپسر روستایی به سروصدای شهر بزرگ خو نگرفته بود.\nUnaccustomed as I am to praise, I thank you all.\nهرچند به تعریف و تمجید عادت ندارم، از همهٔ شما سپاسگزارم.",
 "sound":""}', NULL, NULL);
INSERT INTO Entities VALUES (11, 11, 'bachelor', '{"id":"11", "lesson":"2",
 "definition":"a man who has <b>not married</b>",
 "persian":"مرد مجرد", "pronunciation":"ˈbætʃələr", "syllabus":"bach·e·lor",
 "examples":"My uncle remained a bachelor until he was forty.\nعمویم تا چهل‌سالگی مجرد ماند.\nThe young bachelor lived alone in a small apartment.\nمرد جوان مجرد در یک آپارتمان کوچک تنها زندگی می‌کرد.",
 "sound":""}', NULL, NULL);
INSERT INTO Entities VALUES (12, 12, 'qualify', '{"id":"12", "lesson":"2",
 "definition":"to become <b>fit</b> for something; to show that you are able",
 "persian":"واجد شرایط شدن، صلاحیت یافتن", "pronunciation":"ˈkwɑːlɪfaɪ", "syllabus":"qual·i·fy",
 "examples":"You must pass this exam to qualify for the job.\nبرای احراز شرایط این شغل باید در این آزمون قبول شوی.\nOur team qualified for the final match.\nتیم ما به مسابقهٔ پایانی راه یافت.",
 "sound":""}', NULL, NULL);
INSERT INTO Entities VALUES (13, 13, 'corpse', '{"id":"13", "lesson":"2",
 "definition":"a <b>dead body</b>, usually of a person",
 "persian":"جسد، نعش", "pronunciation":"ˈkɔːrps", "syllabus":"corpse",
 "examples":"The police found a corpse near the river.\nپلیس جسدی را در نزدیکی رودخانه پیدا کرد.\nThe doctor examined the corpse to learn the cause of death.\nپزشک جسد را معاینه کرد تا علت مرگ را دریابد.",
 "sound":""}', NULL, NULL);
INSERT INTO Entities VALUES (14, 14, 'conceal', '{"id":"14", "lesson":"2",
 "definition":"to <b>hide</b>; to keep secret",
 "persian":"پنهان کردن", "pronunciation":"kənˈsiːl", "syllabus":"con·ceal",
 "examples":"The thief tried to conceal the stolen watch in his coat.\nدزد کوشید ساعت دزدی را در کتش پنهان کند.\nShe could not conceal her joy when she heard the news.\nاو نتوانست شادی‌اش را هنگام شنیدن خبر پنهان کند.\nIt is wrong to conceal the truth from your parents.\nپنهان کردن حقیقت از پدر و مادر کار نادرستی است.",
 "sound":""}', NULL, NULL);
