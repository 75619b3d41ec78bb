/*
 * Mirrors the JSON of the Mine info reply: ret and return_msg at the top, then datas with a user
 * block and a menu block of invite card, share entries, banners and bottom rows. Fields are
 * mutable so a JSON mapper can fill them by name. Absent fields stay null, except the nested
 * account and text objects, which start as empty instances.
 */
package com.galrafen.wangw.net.response

class MineInfoResponseEntity {
    var ret: String? = null
    var return_msg: String? = null
    var datas: DatasBean? = null

    class DatasBean {
        var userInfo: UserInfoBean? = null
        var menu: MenuBean? = null

        class UserInfoBean {
            var usercode: String? = null
            var headurl: String? = null
            var userLinkUrl: String? = null
            /**
             * A reply without account leaves this empty AccountBean in place, with all three
             * fields null.
             */
            var account = AccountBean()

            class AccountBean {
                var income: String? = null
                var account: String? = null
                var todayAccount: String? = null
            }
        }

        class MenuBean {
            var invt: InvtBean? = null
            var share: List<ShareBean>? = null
            var banner: List<BannerBean>? = null
            var bottom: List<BottomBean>? = null

            class InvtBean {
                var picUrl: String? = null
                var linkUrl: String? = null
                /**
                 * The same holds for title, titleTip and content: each stays an empty TextBean
                 * until the reply fills it.
                 */
                var title = TextBean()
                var titleTip = TextBean()
                var content = TextBean()

                class TextBean {
                    var value: String? = null
                    var color: String? = null
                }
            }

            class ShareBean {
                var title: String? = null
                var picUrl: String? = null
                var linkUrl: String? = null
                var shareType: String? = null
            }

            class BannerBean {
                var picUrl: String? = null
                var linkUrl: String? = null
                var opttype: String? = null
            }

            class BottomBean {
                var title: String? = null
                var opentype: String? = null
                var linkUrl: String? = null
            }
        }
    }
}
