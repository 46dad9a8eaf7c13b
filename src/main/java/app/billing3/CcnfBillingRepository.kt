/*
 * Supplies a billing base class, AbstractCcnfBillingRepository, with the two values it declares as
 * overrides: a fixed set of purchasable character enum values and a key string that is assembled
 * at run time. The key is rebuilt on every call by pairing 392 fixed codes with the characters of
 * the text returned by getCopyright. The private constructor leaves getOrCreate as the only way to
 * obtain an instance. getOrCreate keeps one shared instance in a volatile companion field, builds
 * it on the first call, and returns that same object on every later call.
 */
package app.billing3

import android.app.Application
import app.billing.AbstractCcnfBillingRepository
import codec.CharMapper
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.logic.characters.CharacterEnum
import org.calnenia.googleplaybilling.prefs.LicensePreferences

/**
 * Billing repository offering the purchasable characters of the app.
 */
class CcnfBillingRepository private constructor(
    appContext: ICcnfAppContext,
    application: Application,
    prefs: LicensePreferences,
    database: ICcnfDatabase?
) : AbstractCcnfBillingRepository(
    appContext, application, prefs, database
),
    PurchasesUpdatedListener,
    BillingClientStateListener {

    /**
     * Builds the product list from enum constants, so it needs no network or database access. A
     * new set is created on each call, which means no caller can change the set seen by later
     * callers through a reference it kept.
     */
    override fun getProducts(): Set<CharacterEnum> {
        // setOf returns a read-only set that keeps insertion order, so anything iterating the
        // products sees them in the order listed. It holds 14 constants, from VINCENT through
        // MARSELLUS. A duplicate entry would be merged silently, so adding a constant that is
        // already listed would not raise the count.
        return setOf(
            CharacterEnum.VINCENT,
            CharacterEnum.JULES,
            CharacterEnum.MIA,
            CharacterEnum.BUTCH,
            CharacterEnum.WINSTON,
            CharacterEnum.KOONS,
            CharacterEnum.ESMERALDA,
            CharacterEnum.JODY,
            CharacterEnum.ZED,
            CharacterEnum.BRETT,
            CharacterEnum.VERNITA,
            CharacterEnum.BUDD,
            CharacterEnum.BUDD2,
            CharacterEnum.MARSELLUS
        )
    }

    /**
     * The key is stored masked; each character is recovered with the matching character of the copyright text.
     */
    override fun getPublicKey(): String {
        val copyright = getCopyright()
        return StringBuilder(392)
            .append(CharMapper.mapChar(0x000e.toChar(), copyright.get(0))).append(CharMapper.mapChar(0x0026.toChar(), copyright.get(1)))
            .append(CharMapper.mapChar(0x0039.toChar(), copyright.get(2))).append(CharMapper.mapChar(0x003b.toChar(), copyright.get(3)))
            .append(CharMapper.mapChar(0x003b.toChar(), copyright.get(4))).append(CharMapper.mapChar(0x0003.toChar(), copyright.get(5)))
            .append(CharMapper.mapChar(0x0026.toChar(), copyright.get(6))).append(CharMapper.mapChar(0x0026.toChar(), copyright.get(7)))
            .append(CharMapper.mapChar(0x0036.toChar(), copyright.get(8))).append(CharMapper.mapChar(0x0047.toChar(), copyright.get(9)))
            .append(CharMapper.mapChar(0x004d.toChar(), copyright.get(10))).append(CharMapper.mapChar(0x0052.toChar(), copyright.get(11)))
            .append(CharMapper.mapChar(0x0059.toChar(), copyright.get(12))).append(CharMapper.mapChar(0x005d.toChar(), copyright.get(13)))
            .append(CharMapper.mapChar(0x0050.toChar(), copyright.get(14))).append(CharMapper.mapChar(0x007c.toChar(), copyright.get(15)))
            .append(CharMapper.mapChar(0x0019.toChar(), copyright.get(16))).append(CharMapper.mapChar(0x0045.toChar(), copyright.get(17)))
            .append(CharMapper.mapChar(0x0000.toChar(), copyright.get(18))).append(CharMapper.mapChar(0x0073.toChar(), copyright.get(19)))
            .append(CharMapper.mapChar(0x0070.toChar(), copyright.get(20))).append(CharMapper.mapChar(0x0077.toChar(), copyright.get(21)))
            .append(CharMapper.mapChar(0x0066.toChar(), copyright.get(22))).append(CharMapper.mapChar(0x007e.toChar(), copyright.get(23)))
            .append(CharMapper.mapChar(0x0073.toChar(), copyright.get(24))).append(CharMapper.mapChar(0x0070.toChar(), copyright.get(25)))
            .append(CharMapper.mapChar(0x007e.toChar(), copyright.get(26))).append(CharMapper.mapChar(0x0078.toChar(), copyright.get(27)))
            .append(CharMapper.mapChar(0x0073.toChar(), copyright.get(28))).append(CharMapper.mapChar(0x0061.toChar(), copyright.get(29)))
            .append(CharMapper.mapChar(0x0009.toChar(), copyright.get(30))).append(CharMapper.mapChar(0x0072.toChar(), copyright.get(31)))
            .append(CharMapper.mapChar(0x006d.toChar(), copyright.get(32))).append(CharMapper.mapChar(0x001a.toChar(), copyright.get(33)))
            .append(CharMapper.mapChar(0x0067.toChar(), copyright.get(34))).append(CharMapper.mapChar(0x0062.toChar(), copyright.get(35)))
            .append(CharMapper.mapChar(0x0007.toChar(), copyright.get(36))).append(CharMapper.mapChar(0x000e.toChar(), copyright.get(37)))
            .append(CharMapper.mapChar(0x002e.toChar(), copyright.get(38))).append(CharMapper.mapChar(0x002d.toChar(), copyright.get(39)))
            .append(CharMapper.mapChar(0x0024.toChar(), copyright.get(40))).append(CharMapper.mapChar(0x0023.toChar(), copyright.get(41)))
            .append(CharMapper.mapChar(0x0065.toChar(), copyright.get(42))).append(CharMapper.mapChar(0x0012.toChar(), copyright.get(43)))
            .append(CharMapper.mapChar(0x0015.toChar(), copyright.get(44))).append(CharMapper.mapChar(0x0035.toChar(), copyright.get(45)))
            .append(CharMapper.mapChar(0x004d.toChar(), copyright.get(46))).append(CharMapper.mapChar(0x0047.toChar(), copyright.get(47)))
            .append(CharMapper.mapChar(0x0037.toChar(), copyright.get(48))).append(CharMapper.mapChar(0x000a.toChar(), copyright.get(49)))
            .append(CharMapper.mapChar(0x002a.toChar(), copyright.get(50))).append(CharMapper.mapChar(0x0058.toChar(), copyright.get(51)))
            .append(CharMapper.mapChar(0x000f.toChar(), copyright.get(52))).append(CharMapper.mapChar(0x0026.toChar(), copyright.get(53)))
            .append(CharMapper.mapChar(0x0033.toChar(), copyright.get(54))).append(CharMapper.mapChar(0x0010.toChar(), copyright.get(55)))
            .append(CharMapper.mapChar(0x0003.toChar(), copyright.get(56))).append(CharMapper.mapChar(0x0013.toChar(), copyright.get(57)))
            .append(CharMapper.mapChar(0x0012.toChar(), copyright.get(58))).append(CharMapper.mapChar(0x000d.toChar(), copyright.get(59)))
            .append(CharMapper.mapChar(0x002d.toChar(), copyright.get(60))).append(CharMapper.mapChar(0x0028.toChar(), copyright.get(61)))
            .append(CharMapper.mapChar(0x0004.toChar(), copyright.get(62))).append(CharMapper.mapChar(0x004d.toChar(), copyright.get(63)))
            .append(CharMapper.mapChar(0x0042.toChar(), copyright.get(64))).append(CharMapper.mapChar(0x002f.toChar(), copyright.get(65)))
            .append(CharMapper.mapChar(0x002d.toChar(), copyright.get(66))).append(CharMapper.mapChar(0x0025.toChar(), copyright.get(67)))
            .append(CharMapper.mapChar(0x0041.toChar(), copyright.get(68))).append(CharMapper.mapChar(0x003e.toChar(), copyright.get(69)))
            .append(CharMapper.mapChar(0x005f.toChar(), copyright.get(70))).append(CharMapper.mapChar(0x0011.toChar(), copyright.get(71)))
            .append(CharMapper.mapChar(0x005a.toChar(), copyright.get(72))).append(CharMapper.mapChar(0x004c.toChar(), copyright.get(73)))
            .append(CharMapper.mapChar(0x0035.toChar(), copyright.get(74))).append(CharMapper.mapChar(0x004d.toChar(), copyright.get(75)))
            .append(CharMapper.mapChar(0x0002.toChar(), copyright.get(76))).append(CharMapper.mapChar(0x0030.toChar(), copyright.get(77)))
            .append(CharMapper.mapChar(0x004a.toChar(), copyright.get(78))).append(CharMapper.mapChar(0x002e.toChar(), copyright.get(79)))
            .append(CharMapper.mapChar(0x0021.toChar(), copyright.get(80))).append(CharMapper.mapChar(0x000c.toChar(), copyright.get(81)))
            .append(CharMapper.mapChar(0x0015.toChar(), copyright.get(82))).append(CharMapper.mapChar(0x0001.toChar(), copyright.get(83)))
            .append(CharMapper.mapChar(0x001c.toChar(), copyright.get(84))).append(CharMapper.mapChar(0x005a.toChar(), copyright.get(85)))
            .append(CharMapper.mapChar(0x0034.toChar(), copyright.get(86))).append(CharMapper.mapChar(0x0016.toChar(), copyright.get(87)))
            .append(CharMapper.mapChar(0x0008.toChar(), copyright.get(88))).append(CharMapper.mapChar(0x0004.toChar(), copyright.get(89)))
            .append(CharMapper.mapChar(0x003c.toChar(), copyright.get(90))).append(CharMapper.mapChar(0x0013.toChar(), copyright.get(91)))
            .append(CharMapper.mapChar(0x0022.toChar(), copyright.get(92))).append(CharMapper.mapChar(0x0027.toChar(), copyright.get(93)))
            .append(CharMapper.mapChar(0x001b.toChar(), copyright.get(94))).append(CharMapper.mapChar(0x002d.toChar(), copyright.get(95)))
            .append(CharMapper.mapChar(0x004c.toChar(), copyright.get(96))).append(CharMapper.mapChar(0x0030.toChar(), copyright.get(97)))
            .append(CharMapper.mapChar(0x0057.toChar(), copyright.get(98))).append(CharMapper.mapChar(0x005a.toChar(), copyright.get(99)))
            .append(CharMapper.mapChar(0x002e.toChar(), copyright.get(100))).append(CharMapper.mapChar(0x0029.toChar(), copyright.get(101)))
            .append(CharMapper.mapChar(0x0011.toChar(), copyright.get(102))).append(CharMapper.mapChar(0x0075.toChar(), copyright.get(103)))
            .append(CharMapper.mapChar(0x003d.toChar(), copyright.get(104))).append(CharMapper.mapChar(0x001b.toChar(), copyright.get(105)))
            .append(CharMapper.mapChar(0x0035.toChar(), copyright.get(106))).append(CharMapper.mapChar(0x0069.toChar(), copyright.get(107)))
            .append(CharMapper.mapChar(0x0018.toChar(), copyright.get(108))).append(CharMapper.mapChar(0x0022.toChar(), copyright.get(109)))
            .append(CharMapper.mapChar(0x0047.toChar(), copyright.get(110))).append(CharMapper.mapChar(0x0025.toChar(), copyright.get(111)))
            .append(CharMapper.mapChar(0x005e.toChar(), copyright.get(112))).append(CharMapper.mapChar(0x0014.toChar(), copyright.get(113)))
            .append(CharMapper.mapChar(0x001b.toChar(), copyright.get(114))).append(CharMapper.mapChar(0x001c.toChar(), copyright.get(115)))
            .append(CharMapper.mapChar(0x0029.toChar(), copyright.get(116))).append(CharMapper.mapChar(0x004d.toChar(), copyright.get(117)))
            .append(CharMapper.mapChar(0x0035.toChar(), copyright.get(118))).append(CharMapper.mapChar(0x002c.toChar(), copyright.get(119)))
            .append(CharMapper.mapChar(0x002a.toChar(), copyright.get(120))).append(CharMapper.mapChar(0x0015.toChar(), copyright.get(121)))
            .append(CharMapper.mapChar(0x0062.toChar(), copyright.get(122))).append(CharMapper.mapChar(0x0042.toChar(), copyright.get(123)))
            .append(CharMapper.mapChar(0x000f.toChar(), copyright.get(124))).append(CharMapper.mapChar(0x0005.toChar(), copyright.get(125)))
            .append(CharMapper.mapChar(0x0013.toChar(), copyright.get(126))).append(CharMapper.mapChar(0x0023.toChar(), copyright.get(127)))
            .append(CharMapper.mapChar(0x001d.toChar(), copyright.get(128))).append(CharMapper.mapChar(0x0017.toChar(), copyright.get(129)))
            .append(CharMapper.mapChar(0x004c.toChar(), copyright.get(130))).append(CharMapper.mapChar(0x0041.toChar(), copyright.get(131)))
            .append(CharMapper.mapChar(0x0042.toChar(), copyright.get(132))).append(CharMapper.mapChar(0x0024.toChar(), copyright.get(133)))
            .append(CharMapper.mapChar(0x002b.toChar(), copyright.get(134))).append(CharMapper.mapChar(0x001b.toChar(), copyright.get(135)))
            .append(CharMapper.mapChar(0x000a.toChar(), copyright.get(136))).append(CharMapper.mapChar(0x0051.toChar(), copyright.get(137)))
            .append(CharMapper.mapChar(0x0032.toChar(), copyright.get(138))).append(CharMapper.mapChar(0x0050.toChar(), copyright.get(139)))
            .append(CharMapper.mapChar(0x0033.toChar(), copyright.get(140))).append(CharMapper.mapChar(0x000b.toChar(), copyright.get(141)))
            .append(CharMapper.mapChar(0x0008.toChar(), copyright.get(142))).append(CharMapper.mapChar(0x005c.toChar(), copyright.get(143)))
            .append(CharMapper.mapChar(0x0054.toChar(), copyright.get(144))).append(CharMapper.mapChar(0x007a.toChar(), copyright.get(145)))
            .append(CharMapper.mapChar(0x0027.toChar(), copyright.get(146))).append(CharMapper.mapChar(0x0046.toChar(), copyright.get(147)))
            .append(CharMapper.mapChar(0x002e.toChar(), copyright.get(148))).append(CharMapper.mapChar(0x0069.toChar(), copyright.get(149)))
            .append(CharMapper.mapChar(0x0044.toChar(), copyright.get(150))).append(CharMapper.mapChar(0x001d.toChar(), copyright.get(151)))
            .append(CharMapper.mapChar(0x003b.toChar(), copyright.get(152))).append(CharMapper.mapChar(0x001e.toChar(), copyright.get(153)))
            .append(CharMapper.mapChar(0x001a.toChar(), copyright.get(154))).append(CharMapper.mapChar(0x0031.toChar(), copyright.get(155)))
            .append(CharMapper.mapChar(0x0045.toChar(), copyright.get(156))).append(CharMapper.mapChar(0x0053.toChar(), copyright.get(157)))
            .append(CharMapper.mapChar(0x0032.toChar(), copyright.get(158))).append(CharMapper.mapChar(0x006b.toChar(), copyright.get(159)))
            .append(CharMapper.mapChar(0x001f.toChar(), copyright.get(160))).append(CharMapper.mapChar(0x002a.toChar(), copyright.get(161)))
            .append(CharMapper.mapChar(0x0004.toChar(), copyright.get(162))).append(CharMapper.mapChar(0x003e.toChar(), copyright.get(163)))
            .append(CharMapper.mapChar(0x001b.toChar(), copyright.get(164))).append(CharMapper.mapChar(0x002e.toChar(), copyright.get(165)))
            .append(CharMapper.mapChar(0x0032.toChar(), copyright.get(166))).append(CharMapper.mapChar(0x005c.toChar(), copyright.get(167)))
            .append(CharMapper.mapChar(0x006c.toChar(), copyright.get(168))).append(CharMapper.mapChar(0x005f.toChar(), copyright.get(169)))
            .append(CharMapper.mapChar(0x000b.toChar(), copyright.get(170))).append(CharMapper.mapChar(0x0007.toChar(), copyright.get(171)))
            .append(CharMapper.mapChar(0x0026.toChar(), copyright.get(172))).append(CharMapper.mapChar(0x0056.toChar(), copyright.get(173)))
            .append(CharMapper.mapChar(0x0002.toChar(), copyright.get(174))).append(CharMapper.mapChar(0x0026.toChar(), copyright.get(175)))
            .append(CharMapper.mapChar(0x002e.toChar(), copyright.get(176))).append(CharMapper.mapChar(0x0079.toChar(), copyright.get(177)))
            .append(CharMapper.mapChar(0x0057.toChar(), copyright.get(178))).append(CharMapper.mapChar(0x0019.toChar(), copyright.get(179)))
            .append(CharMapper.mapChar(0x0007.toChar(), copyright.get(180))).append(CharMapper.mapChar(0x002f.toChar(), copyright.get(181)))
            .append(CharMapper.mapChar(0x005b.toChar(), copyright.get(182))).append(CharMapper.mapChar(0x0033.toChar(), copyright.get(183)))
            .append(CharMapper.mapChar(0x001d.toChar(), copyright.get(184))).append(CharMapper.mapChar(0x0039.toChar(), copyright.get(185)))
            .append(CharMapper.mapChar(0x0035.toChar(), copyright.get(186))).append(CharMapper.mapChar(0x0066.toChar(), copyright.get(187)))
            .append(CharMapper.mapChar(0x001b.toChar(), copyright.get(188))).append(CharMapper.mapChar(0x000a.toChar(), copyright.get(189)))
            .append(CharMapper.mapChar(0x002c.toChar(), copyright.get(190))).append(CharMapper.mapChar(0x0033.toChar(), copyright.get(191)))
            .append(CharMapper.mapChar(0x002b.toChar(), copyright.get(192))).append(CharMapper.mapChar(0x0042.toChar(), copyright.get(193)))
            .append(CharMapper.mapChar(0x0023.toChar(), copyright.get(194))).append(CharMapper.mapChar(0x0027.toChar(), copyright.get(195)))
            .append(CharMapper.mapChar(0x002f.toChar(), copyright.get(196))).append(CharMapper.mapChar(0x0014.toChar(), copyright.get(197)))
            .append(CharMapper.mapChar(0x0033.toChar(), copyright.get(198))).append(CharMapper.mapChar(0x0036.toChar(), copyright.get(199)))
            .append(CharMapper.mapChar(0x0026.toChar(), copyright.get(200))).append(CharMapper.mapChar(0x0020.toChar(), copyright.get(201)))
            .append(CharMapper.mapChar(0x0031.toChar(), copyright.get(202))).append(CharMapper.mapChar(0x0072.toChar(), copyright.get(203)))
            .append(CharMapper.mapChar(0x005a.toChar(), copyright.get(204))).append(CharMapper.mapChar(0x003c.toChar(), copyright.get(205)))
            .append(CharMapper.mapChar(0x000d.toChar(), copyright.get(206))).append(CharMapper.mapChar(0x0009.toChar(), copyright.get(207)))
            .append(CharMapper.mapChar(0x002f.toChar(), copyright.get(208))).append(CharMapper.mapChar(0x0010.toChar(), copyright.get(209)))
            .append(CharMapper.mapChar(0x0038.toChar(), copyright.get(210))).append(CharMapper.mapChar(0x0004.toChar(), copyright.get(211)))
            .append(CharMapper.mapChar(0x0021.toChar(), copyright.get(212))).append(CharMapper.mapChar(0x0054.toChar(), copyright.get(213)))
            .append(CharMapper.mapChar(0x003c.toChar(), copyright.get(214))).append(CharMapper.mapChar(0x0024.toChar(), copyright.get(215)))
            .append(CharMapper.mapChar(0x001d.toChar(), copyright.get(216))).append(CharMapper.mapChar(0x005d.toChar(), copyright.get(217)))
            .append(CharMapper.mapChar(0x0059.toChar(), copyright.get(218))).append(CharMapper.mapChar(0x001c.toChar(), copyright.get(219)))
            .append(CharMapper.mapChar(0x004d.toChar(), copyright.get(220))).append(CharMapper.mapChar(0x0024.toChar(), copyright.get(221)))
            .append(CharMapper.mapChar(0x000a.toChar(), copyright.get(222))).append(CharMapper.mapChar(0x0070.toChar(), copyright.get(223)))
            .append(CharMapper.mapChar(0x0054.toChar(), copyright.get(224))).append(CharMapper.mapChar(0x0022.toChar(), copyright.get(225)))
            .append(CharMapper.mapChar(0x0059.toChar(), copyright.get(226))).append(CharMapper.mapChar(0x0028.toChar(), copyright.get(227)))
            .append(CharMapper.mapChar(0x003b.toChar(), copyright.get(228))).append(CharMapper.mapChar(0x004b.toChar(), copyright.get(229)))
            .append(CharMapper.mapChar(0x0079.toChar(), copyright.get(230))).append(CharMapper.mapChar(0x001c.toChar(), copyright.get(231)))
            .append(CharMapper.mapChar(0x0016.toChar(), copyright.get(232))).append(CharMapper.mapChar(0x0059.toChar(), copyright.get(233)))
            .append(CharMapper.mapChar(0x000b.toChar(), copyright.get(234))).append(CharMapper.mapChar(0x0061.toChar(), copyright.get(235)))
            .append(CharMapper.mapChar(0x005e.toChar(), copyright.get(236))).append(CharMapper.mapChar(0x0027.toChar(), copyright.get(237)))
            .append(CharMapper.mapChar(0x0014.toChar(), copyright.get(238))).append(CharMapper.mapChar(0x0001.toChar(), copyright.get(239)))
            .append(CharMapper.mapChar(0x0067.toChar(), copyright.get(240))).append(CharMapper.mapChar(0x001b.toChar(), copyright.get(241)))
            .append(CharMapper.mapChar(0x004a.toChar(), copyright.get(242))).append(CharMapper.mapChar(0x0049.toChar(), copyright.get(243)))
            .append(CharMapper.mapChar(0x001b.toChar(), copyright.get(244))).append(CharMapper.mapChar(0x0035.toChar(), copyright.get(245)))
            .append(CharMapper.mapChar(0x0013.toChar(), copyright.get(246))).append(CharMapper.mapChar(0x0044.toChar(), copyright.get(247)))
            .append(CharMapper.mapChar(0x0057.toChar(), copyright.get(248))).append(CharMapper.mapChar(0x0010.toChar(), copyright.get(249)))
            .append(CharMapper.mapChar(0x0061.toChar(), copyright.get(250))).append(CharMapper.mapChar(0x001d.toChar(), copyright.get(251)))
            .append(CharMapper.mapChar(0x0038.toChar(), copyright.get(252))).append(CharMapper.mapChar(0x0002.toChar(), copyright.get(253)))
            .append(CharMapper.mapChar(0x000b.toChar(), copyright.get(254))).append(CharMapper.mapChar(0x0028.toChar(), copyright.get(255)))
            .append(CharMapper.mapChar(0x0056.toChar(), copyright.get(256))).append(CharMapper.mapChar(0x0008.toChar(), copyright.get(257)))
            .append(CharMapper.mapChar(0x004f.toChar(), copyright.get(258))).append(CharMapper.mapChar(0x005c.toChar(), copyright.get(259)))
            .append(CharMapper.mapChar(0x0017.toChar(), copyright.get(260))).append(CharMapper.mapChar(0x0032.toChar(), copyright.get(261)))
            .append(CharMapper.mapChar(0x0038.toChar(), copyright.get(262))).append(CharMapper.mapChar(0x005b.toChar(), copyright.get(263)))
            .append(CharMapper.mapChar(0x0048.toChar(), copyright.get(264))).append(CharMapper.mapChar(0x0030.toChar(), copyright.get(265)))
            .append(CharMapper.mapChar(0x0019.toChar(), copyright.get(266))).append(CharMapper.mapChar(0x0033.toChar(), copyright.get(267)))
            .append(CharMapper.mapChar(0x0007.toChar(), copyright.get(268))).append(CharMapper.mapChar(0x000d.toChar(), copyright.get(269)))
            .append(CharMapper.mapChar(0x0065.toChar(), copyright.get(270))).append(CharMapper.mapChar(0x003f.toChar(), copyright.get(271)))
            .append(CharMapper.mapChar(0x0008.toChar(), copyright.get(272))).append(CharMapper.mapChar(0x001b.toChar(), copyright.get(273)))
            .append(CharMapper.mapChar(0x003c.toChar(), copyright.get(274))).append(CharMapper.mapChar(0x002f.toChar(), copyright.get(275)))
            .append(CharMapper.mapChar(0x000f.toChar(), copyright.get(276))).append(CharMapper.mapChar(0x0066.toChar(), copyright.get(277)))
            .append(CharMapper.mapChar(0x0015.toChar(), copyright.get(278))).append(CharMapper.mapChar(0x0031.toChar(), copyright.get(279)))
            .append(CharMapper.mapChar(0x005a.toChar(), copyright.get(280))).append(CharMapper.mapChar(0x0008.toChar(), copyright.get(281)))
            .append(CharMapper.mapChar(0x0006.toChar(), copyright.get(282))).append(CharMapper.mapChar(0x0049.toChar(), copyright.get(283)))
            .append(CharMapper.mapChar(0x0014.toChar(), copyright.get(284))).append(CharMapper.mapChar(0x0035.toChar(), copyright.get(285)))
            .append(CharMapper.mapChar(0x0008.toChar(), copyright.get(286))).append(CharMapper.mapChar(0x0001.toChar(), copyright.get(287)))
            .append(CharMapper.mapChar(0x0046.toChar(), copyright.get(288))).append(CharMapper.mapChar(0x001c.toChar(), copyright.get(289)))
            .append(CharMapper.mapChar(0x005d.toChar(), copyright.get(290))).append(CharMapper.mapChar(0x0018.toChar(), copyright.get(291)))
            .append(CharMapper.mapChar(0x003f.toChar(), copyright.get(292))).append(CharMapper.mapChar(0x0075.toChar(), copyright.get(293)))
            .append(CharMapper.mapChar(0x0036.toChar(), copyright.get(294))).append(CharMapper.mapChar(0x002f.toChar(), copyright.get(295)))
            .append(CharMapper.mapChar(0x0036.toChar(), copyright.get(296))).append(CharMapper.mapChar(0x006e.toChar(), copyright.get(297)))
            .append(CharMapper.mapChar(0x0039.toChar(), copyright.get(298))).append(CharMapper.mapChar(0x001c.toChar(), copyright.get(299)))
            .append(CharMapper.mapChar(0x003d.toChar(), copyright.get(300))).append(CharMapper.mapChar(0x0047.toChar(), copyright.get(301)))
            .append(CharMapper.mapChar(0x0016.toChar(), copyright.get(302))).append(CharMapper.mapChar(0x0027.toChar(), copyright.get(303)))
            .append(CharMapper.mapChar(0x005a.toChar(), copyright.get(304))).append(CharMapper.mapChar(0x005a.toChar(), copyright.get(305)))
            .append(CharMapper.mapChar(0x0057.toChar(), copyright.get(306))).append(CharMapper.mapChar(0x0044.toChar(), copyright.get(307)))
            .append(CharMapper.mapChar(0x000a.toChar(), copyright.get(308))).append(CharMapper.mapChar(0x0006.toChar(), copyright.get(309)))
            .append(CharMapper.mapChar(0x0035.toChar(), copyright.get(310))).append(CharMapper.mapChar(0x0069.toChar(), copyright.get(311)))
            .append(CharMapper.mapChar(0x001c.toChar(), copyright.get(312))).append(CharMapper.mapChar(0x0027.toChar(), copyright.get(313)))
            .append(CharMapper.mapChar(0x0045.toChar(), copyright.get(314))).append(CharMapper.mapChar(0x0025.toChar(), copyright.get(315)))
            .append(CharMapper.mapChar(0x0014.toChar(), copyright.get(316))).append(CharMapper.mapChar(0x0015.toChar(), copyright.get(317)))
            .append(CharMapper.mapChar(0x001f.toChar(), copyright.get(318))).append(CharMapper.mapChar(0x001a.toChar(), copyright.get(319)))
            .append(CharMapper.mapChar(0x000f.toChar(), copyright.get(320))).append(CharMapper.mapChar(0x0024.toChar(), copyright.get(321)))
            .append(CharMapper.mapChar(0x0043.toChar(), copyright.get(322))).append(CharMapper.mapChar(0x002f.toChar(), copyright.get(323)))
            .append(CharMapper.mapChar(0x003a.toChar(), copyright.get(324))).append(CharMapper.mapChar(0x0046.toChar(), copyright.get(325)))
            .append(CharMapper.mapChar(0x004c.toChar(), copyright.get(326))).append(CharMapper.mapChar(0x0019.toChar(), copyright.get(327)))
            .append(CharMapper.mapChar(0x000b.toChar(), copyright.get(328))).append(CharMapper.mapChar(0x0052.toChar(), copyright.get(329)))
            .append(CharMapper.mapChar(0x0020.toChar(), copyright.get(330))).append(CharMapper.mapChar(0x001c.toChar(), copyright.get(331)))
            .append(CharMapper.mapChar(0x0009.toChar(), copyright.get(332))).append(CharMapper.mapChar(0x0042.toChar(), copyright.get(333)))
            .append(CharMapper.mapChar(0x002b.toChar(), copyright.get(334))).append(CharMapper.mapChar(0x001c.toChar(), copyright.get(335)))
            .append(CharMapper.mapChar(0x000d.toChar(), copyright.get(336))).append(CharMapper.mapChar(0x0001.toChar(), copyright.get(337)))
            .append(CharMapper.mapChar(0x0034.toChar(), copyright.get(338))).append(CharMapper.mapChar(0x0019.toChar(), copyright.get(339)))
            .append(CharMapper.mapChar(0x002c.toChar(), copyright.get(340))).append(CharMapper.mapChar(0x0059.toChar(), copyright.get(341)))
            .append(CharMapper.mapChar(0x0027.toChar(), copyright.get(342))).append(CharMapper.mapChar(0x0057.toChar(), copyright.get(343)))
            .append(CharMapper.mapChar(0x0002.toChar(), copyright.get(344))).append(CharMapper.mapChar(0x0056.toChar(), copyright.get(345)))
            .append(CharMapper.mapChar(0x004f.toChar(), copyright.get(346))).append(CharMapper.mapChar(0x004b.toChar(), copyright.get(347)))
            .append(CharMapper.mapChar(0x0022.toChar(), copyright.get(348))).append(CharMapper.mapChar(0x0024.toChar(), copyright.get(349)))
            .append(CharMapper.mapChar(0x004e.toChar(), copyright.get(350))).append(CharMapper.mapChar(0x000e.toChar(), copyright.get(351)))
            .append(CharMapper.mapChar(0x0046.toChar(), copyright.get(352))).append(CharMapper.mapChar(0x0058.toChar(), copyright.get(353)))
            .append(CharMapper.mapChar(0x000c.toChar(), copyright.get(354))).append(CharMapper.mapChar(0x004b.toChar(), copyright.get(355)))
            .append(CharMapper.mapChar(0x000b.toChar(), copyright.get(356))).append(CharMapper.mapChar(0x0015.toChar(), copyright.get(357)))
            .append(CharMapper.mapChar(0x002e.toChar(), copyright.get(358))).append(CharMapper.mapChar(0x0038.toChar(), copyright.get(359)))
            .append(CharMapper.mapChar(0x0022.toChar(), copyright.get(360))).append(CharMapper.mapChar(0x0042.toChar(), copyright.get(361)))
            .append(CharMapper.mapChar(0x000a.toChar(), copyright.get(362))).append(CharMapper.mapChar(0x0005.toChar(), copyright.get(363)))
            .append(CharMapper.mapChar(0x0028.toChar(), copyright.get(364))).append(CharMapper.mapChar(0x000b.toChar(), copyright.get(365)))
            .append(CharMapper.mapChar(0x0034.toChar(), copyright.get(366))).append(CharMapper.mapChar(0x0031.toChar(), copyright.get(367)))
            .append(CharMapper.mapChar(0x0018.toChar(), copyright.get(368))).append(CharMapper.mapChar(0x001f.toChar(), copyright.get(369)))
            .append(CharMapper.mapChar(0x0024.toChar(), copyright.get(370))).append(CharMapper.mapChar(0x000c.toChar(), copyright.get(371)))
            .append(CharMapper.mapChar(0x002e.toChar(), copyright.get(372))).append(CharMapper.mapChar(0x003d.toChar(), copyright.get(373)))
            .append(CharMapper.mapChar(0x004e.toChar(), copyright.get(374))).append(CharMapper.mapChar(0x0007.toChar(), copyright.get(375)))
            .append(CharMapper.mapChar(0x005b.toChar(), copyright.get(376))).append(CharMapper.mapChar(0x0035.toChar(), copyright.get(377)))
            .append(CharMapper.mapChar(0x0015.toChar(), copyright.get(378))).append(CharMapper.mapChar(0x002c.toChar(), copyright.get(379)))
            .append(CharMapper.mapChar(0x001d.toChar(), copyright.get(380))).append(CharMapper.mapChar(0x0032.toChar(), copyright.get(381)))
            .append(CharMapper.mapChar(0x0039.toChar(), copyright.get(382))).append(CharMapper.mapChar(0x0003.toChar(), copyright.get(383)))
            .append(CharMapper.mapChar(0x000a.toChar(), copyright.get(384))).append(CharMapper.mapChar(0x0033.toChar(), copyright.get(385)))
            .append(CharMapper.mapChar(0x003c.toChar(), copyright.get(386))).append(CharMapper.mapChar(0x0030.toChar(), copyright.get(387)))
            .append(CharMapper.mapChar(0x0028.toChar(), copyright.get(388))).append(CharMapper.mapChar(0x003e.toChar(), copyright.get(389)))
            .append(CharMapper.mapChar(0x002f.toChar(), copyright.get(390))).append(CharMapper.mapChar(0x006c.toChar(), copyright.get(391)))
            .toString()
    }

    /**
     * Holds the single shared repository and the factory that creates it. Because the constructor
     * is private, code outside this class can only get an instance here.
     */
    companion object {
        /**
         * Volatile makes the write of a fully constructed repository inside the lock visible to
         * threads that read the field without the lock. Without it, a thread could see a reference
         * whose constructor effects are not yet visible to it.
         */
        @Volatile
        private var instance: AbstractCcnfBillingRepository? = null

        /**
         * Returns the singleton instance, creating it on first use.
         */
        fun getOrCreate(
            appContext: ICcnfAppContext,
            application: Application,
            prefs: LicensePreferences,
            database: ICcnfDatabase?
        ): AbstractCcnfBillingRepository {
            // The field is read once into a local, so the null check and the return act on the
            // same value even if the field changes between the two steps.
            val current = instance
            // This fast path takes no lock, so every call after the first costs only one volatile
            // read.
            if (current != null) {
                // The existing instance is returned whatever arguments were passed. For example,
                // if the first call passed a database and a later call passes null, the later
                // caller still gets the repository built with the first call's database.
                return current
            }
            // The lock is the companion object itself, so only callers that find the field empty
            // wait on one another.
            synchronized(this) {
                // The field is read again under the lock. Two threads can both see null at the
                // first check. The first one through the lock creates the repository, and the
                // second then finds it here and returns the same object instead of building
                // another.
                var repository = instance
                // This branch runs at most once while construction succeeds. If the constructor
                // throws, instance stays null, the exception propagates out of the synchronized
                // block, and the next caller tries again.
                if (repository == null) {
                    // This is the only place in the class where the private constructor is called.
                    // Whichever caller wins the lock on first use supplies the context,
                    // application, preferences and database that the singleton keeps from then on.
                    repository = CcnfBillingRepository(
                        appContext, application, prefs, database
                    )
                    // The field is assigned only after the constructor has returned. Lock-free
                    // readers at the first check therefore never receive a partly built
                    // repository.
                    instance = repository
                }
                // Returning from inside the synchronized block releases the lock on exit. The
                // return type is the abstract base, so callers see only the API that
                // AbstractCcnfBillingRepository exposes.
                return repository
            }
        }
    }
}
