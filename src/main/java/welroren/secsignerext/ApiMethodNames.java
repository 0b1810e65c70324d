/*
 * Collects fully qualified REST method names, each written as package, class and method joined by
 * dots, into named String arrays that group the endpoints of one area such as user status,
 * devices, forms, the AI services, the signature portal, server administration or theming. As
 * interface fields they are implicitly public static final and initialised once, so every reader
 * shares the same array objects; there are no methods and no call order. Many names recur across
 * arrays: each name in stripeBillingMethods is also in serverAdminMethods, and aiAllMethods holds
 * every AI read and write name. Renaming an endpoint therefore means editing every array that
 * spells it out.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * This class defines the SecSign restapi method names
 */
public interface ApiMethodNames {
    /**
     * Four v1 SecSignId operations that update, delete, block or unblock mobile devices. The first
     * string is the same text as UPDATE_MOBILE_DEVICE, so a string equal to that constant is also
     * found in this array. Read-side device names such as getUserDetailsMobileDevices are kept in
     * userDetailsMethods, not here.
     */
    String[] mobileDeviceMethods = {"welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
                                    "welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices",
                                    "welroren.secsignid.rest.v1.SecSignId.blockMobileDevices",
                                    "welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices"
                                    };

    /**
     * Eleven status-changing names: the five SecSignId entries of secSignIdStatusMethods followed
     * by the six User and PINAccount entries of userPinAccountStatusMethods, in the same order.
     * Because the list is spelled out rather than built from those two arrays, adding a name to
     * either narrower array does not add it here; all three must be edited together to keep this
     * array equal to their concatenation.
     */
    String[] userStatusMethods = {"welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
                                  "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
                                  "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
                                  "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
                                  "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically",
                                  "welroren.secsignid.rest.v1.User.updateUserStatus",
                                  "welroren.secsignid.rest.v1.User.lockUser",
                                  "welroren.secsignid.rest.v1.User.unlockUser",
                                  "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
                                  "welroren.secsignid.rest.v1.PINAccount.lockUser",
                                  "welroren.secsignid.rest.v1.PINAccount.unlockUser"
                                  };

    /**
     * Six status changes at User and PINAccount level: update, lock and unlock for each class. The
     * lockUser and unlockUser method names exist on both classes, so only the class segment tells
     * them apart; comparing just the trailing method name would merge the two pairs.
     */
    String[] userPinAccountStatusMethods = {"welroren.secsignid.rest.v1.User.updateUserStatus",
                                            "welroren.secsignid.rest.v1.User.lockUser",
                                            "welroren.secsignid.rest.v1.User.unlockUser",
                                            "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
                                            "welroren.secsignid.rest.v1.PINAccount.lockUser",
                                            "welroren.secsignid.rest.v1.PINAccount.unlockUser"
                                            };

    /**
     * The SecSignId half of userStatusMethods, five names. Java String equality is case-sensitive,
     * so a name spelled blockSecSignId would not equal the blockSecSignID entry here; callers must
     * use the exact spelling shown.
     */
    String[] secSignIdStatusMethods = {"welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
                                       "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
                                       "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
                                       "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
                                       "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically"
                                       };

    /**
     * Three SecSignId password operations: reset, update and the unverified update variant. None
     * of them appears in the status arrays or among the single shadow constants, so this group is
     * disjoint from both.
     */
    String[] passwordResetMethods = {"welroren.secsignid.rest.v1.SecSignId.resetUserPassword",
                                     "welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
                                     "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified"
                                     };

    /** Single method names whose changes may wait as shadow entries, and the reader of those entries. */
    String UPDATE_ID_PROFILE = "welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData";
    /**
     * Its value is the SecSignId updateUserPersonData name; the same string is the first entry of
     * personDataDeletionMethods and the second of userPersonDataMethods, while the User-class
     * variant of that update has no single constant.
     */
    String UPDATE_CONTACT_DATA = "welroren.secsignid.rest.v1.SecSignId.updateUserPersonData";
    /**
     * Equal to the first entry of mobileDeviceMethods; the delete, block and unblock device
     * operations have no single constant of their own.
     */
    String UPDATE_MOBILE_DEVICE = "welroren.secsignid.rest.v1.SecSignId.updateMobileDevices";
    /**
     * The only ConfirmationItem name in this interface and the only getter among the four single
     * constants. It is listed in no array, so a lookup that checks just the arrays will not find
     * it.
     */
    String READ_SHADOWS = "welroren.secsignid.rest.v1.ConfirmationItem.getConfirmationItems";

    /**
     * Six SecSignId setters, one per external identifier: login name, GUID, person id, customer
     * id, Shibboleth EPPN and employee number. The matching getters in userDetailsMethods are
     * spelled differently (ExtUsername against ExtLoginName, ExtPersonID against ExtPersonId,
     * ExtShibbolethEPPN against ExtEPPNShibboleth), so a getter name cannot be derived from a
     * setter name by swapping the prefix.
     */
    String[] externalIdentityMethods = {"welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
                                        "welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
                                        "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
                                        "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
                                        "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
                                        "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber"
                                        };

    @NotNull
    String[] userDetailsMethods = {"welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevicesCount",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates",
                                    "welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber",
                                    "welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress",
                                    "welroren.secsignid.rest.v2.UserContingent.getUserContingent"
                                    };

    /**
     * Two SecSignId names: updateUserPersonData, equal to UPDATE_CONTACT_DATA, and
     * deleteUserContact. Since an update sits beside the delete, a match on this array does not by
     * itself mean a deletion; the delete entry is also in contactDeletionMethods.
     */
    String[] personDataDeletionMethods = {"welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",
                                          "welroren.secsignid.rest.v1.SecSignId.deleteUserContact"
                                          };

    /**
     * The first entry equals UPDATE_ID_PROFILE; the second, updateMobilePhoneNumber, has no single
     * constant and appears in no other array.
     */
    String[] profileDataMethods = {"welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",
                                   "welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber"
                                   };

    /**
     * The same person-data update on the User and the SecSignId class. The SecSignId entry equals
     * UPDATE_CONTACT_DATA, so a check against that constant covers only one of these two entries.
     */
    String[] userPersonDataMethods = {"welroren.secsignid.rest.v1.User.updateUserPersonData",
                                      "welroren.secsignid.rest.v1.SecSignId.updateUserPersonData"
                                      };

    /**
     * Pairs deleteUserContact on SecSignId and on User, the reverse class order of
     * userPersonDataMethods; the SecSignId entry is shared with personDataDeletionMethods.
     */
    String[] contactDeletionMethods = {"welroren.secsignid.rest.v1.SecSignId.deleteUserContact",
                                       "welroren.secsignid.rest.v1.User.deleteUserContact"
                                       };

    /**
     * Four detail reads for a form instance: FormInstance, then FormComponent, Field and
     * FormFieldValue. The middle two are also the last two entries of formDetailMethods, so the
     * two groups share the component and field reads and differ in their first entry and in
     * FormFieldValue.
     */
    String[] formInstanceDetailMethods = {"welroren.secsignid.rest.v1.FormInstance.getFormInstanceDetails",
                                          "welroren.secsignid.rest.v1.FormComponent.getFormComponentDetails",
                                          "welroren.secsignid.rest.v1.Field.getFieldDetails",
                                          "welroren.secsignid.rest.v1.FormFieldValue.getFormFieldValueDetails"
                                          };

    /**
     * Three detail reads: Form, FormComponent and Field. It has no FormFieldValue entry, unlike
     * formInstanceDetailMethods.
     */
    String[] formDetailMethods = {"welroren.secsignid.rest.v1.Form.getFormDetails",
                                  "welroren.secsignid.rest.v1.FormComponent.getFormComponentDetails",
                                  "welroren.secsignid.rest.v1.Field.getFieldDetails"
                                  };

    /**
     * Four create calls on Form, FormComponent, Field and Component. Component appears in no other
     * array, and none of these four classes has an update or delete name in this interface.
     */
    String[] formCreationMethods = {"welroren.secsignid.rest.v1.Form.createForm",
                                    "welroren.secsignid.rest.v1.FormComponent.createFormComponent",
                                    "welroren.secsignid.rest.v1.Field.createField",
                                    "welroren.secsignid.rest.v1.Component.createComponent"
                                    };

    /**
     * The list and detail getters of SPAutoSigPos, under the rest.signatureportal.v1 package
     * rather than rest.v1. The list getter is also an entry of signaturePortalConfigMethods; the
     * detail getter is not.
     */
    String[] signaturePortalAutoSigPosMethods = {"welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
                                                 "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails"
                                                 };

    /**
     * Three SPDocumentClassification getters: template list, template details and type.
     * aiReadMethods holds the same three with the type getter moved to the front.
     */
    String[] documentClassificationReadMethods = {"welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList",
                                                  "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails",
                                                  "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType"
                                                  };

    /**
     * Four writers: create, update and delete of a template, plus create of a type; no update or
     * delete name exists for a type. aiConfigWriteMethods repeats these four with
     * createDocumentClassificationType placed first.
     */
    String[] documentClassificationWriteMethods = {"welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate",
                                                   "welroren.secsignid.rest.ai.v1.SPDocumentClassification.updateDocumentClassificationTemplate",
                                                   "welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate",
                                                   "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationType"
                                                   };

    /**
     * The three reads and four writes together, 3 + 4 = 7 names, but interleaved: template list
     * and details, then template create, update and delete, then the type getter and type creator.
     * It is the union of the two groups, not their concatenation, so its order matches neither
     * part.
     */
    String[] documentClassificationAllMethods = {"welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList",
                                                 "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails",
                                                 "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate",
                                                 "welroren.secsignid.rest.ai.v1.SPDocumentClassification.updateDocumentClassificationTemplate",
                                                 "welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate",
                                                 "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType",
                                                 "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationType"
                                                 };

    /**
     * Two SPDocTypePrompt getters, list and details; they reappear as the fourth and fifth entries
     * of aiReadMethods.
     */
    String[] docTypePromptReadMethods = {"welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList",
                                         "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails"
                                         };

    /**
     * Create, update and delete for SPDocTypePrompt; they are entries six through eight of
     * aiConfigWriteMethods, after configureAIServer and the four classification writers.
     */
    String[] docTypePromptWriteMethods = {"welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt",
                                          "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt",
                                          "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt"
                                          };

    /**
     * Exactly the read array followed by the write array, 2 + 3 = 5 entries in the same order.
     * Since it is written out, a prompt method added to either part must also be added here.
     */
    String[] docTypePromptAllMethods = {"welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList",
                                        "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails",
                                        "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt",
                                        "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt",
                                        "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt"
                                        };

    /**
     * List and detail getters of SPWorkflowAutomationHistory, matching the last two entries of
     * aiReadMethods.
     */
    String[] workflowHistoryReadMethods = {"welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList",
                                           "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails"
                                           };

    /**
     * Update and delete only; no create name exists for SPWorkflowAutomationHistory, unlike the
     * classification and prompt write groups. These two are the last two entries of
     * aiConfigWriteMethods and of aiAllMethods.
     */
    String[] workflowHistoryWriteMethods = {"welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.updateDocVecSigInfo",
                                            "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.deleteDocVecSigInfo"
                                            };

    /**
     * The read pair followed by the write pair, 2 + 2 = 4 names, equal to their concatenation.
     */
    String[] workflowHistoryAllMethods = {"welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList",
                                          "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails",
                                          "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.updateDocVecSigInfo",
                                          "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.deleteDocVecSigInfo"
                                          };

    /**
     * Seven getters across the three AI classes: the three classification reads with the type
     * getter first, then the two prompt getters and the two history getters. It has no
     * AIServerConfig entry; configureAIServer is the only AIServerConfig name in this interface.
     */
    String[] aiReadMethods = {"welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType",
                              "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList",
                              "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails",
                              "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList",
                              "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails",
                              "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList",
                              "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails"
                              };

    /**
     * Ten names: configureAIServer, then the four classification writers, the three prompt writers
     * and the two history writers, 1 + 4 + 3 + 2 = 10. Besides the server configuration call it
     * holds the data writers of all three SP AI classes.
     */
    String[] aiConfigWriteMethods = {"welroren.secsignid.rest.ai.v1.AIServerConfig.configureAIServer",
                                     "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationType",
                                     "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate",
                                     "welroren.secsignid.rest.ai.v1.SPDocumentClassification.updateDocumentClassificationTemplate",
                                     "welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate",
                                     "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt",
                                     "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt",
                                     "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt",
                                     "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.updateDocVecSigInfo",
                                     "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.deleteDocVecSigInfo"
                                     };

    /**
     * Seventeen names: the first entry of aiConfigWriteMethods, then the seven aiReadMethods in
     * their order, then the remaining nine aiConfigWriteMethods entries in their order; 1 + 7 + 9
     * = 17 with no repeats, so it is the union of the AI read and write groups.
     */
    String[] aiAllMethods = {"welroren.secsignid.rest.ai.v1.AIServerConfig.configureAIServer",
                             "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType",
                             "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList",
                             "welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails",
                             "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList",
                             "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails",
                             "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList",
                             "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails",
                             "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationType",
                             "welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate",
                             "welroren.secsignid.rest.ai.v1.SPDocumentClassification.updateDocumentClassificationTemplate",
                             "welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate",
                             "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt",
                             "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt",
                             "welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt",
                             "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.updateDocVecSigInfo",
                             "welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.deleteDocVecSigInfo"
                             };

    /**
     * Three start routes: SPTemplate.useWorkflowTemplate, SPWorkflow.startWorkflow and
     * SPWorkflow.startWorkflowFromTemplate. The first is also the last entry of
     * workflowTemplateMethods, so one name can belong to both groups at once.
     */
    String[] workflowStartMethods = {"welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
                                     "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
                                     "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate"
                                     };

    /**
     * Five SPTemplate names: list, create, update, delete and use. It shares useWorkflowTemplate
     * with workflowStartMethods but holds neither SPWorkflow start call.
     */
    @NotNull
    String[] workflowTemplateMethods = {"welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
                                        "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
                                        "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
                                        "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
                                        "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate"
                                        };


    // Server administration
    @NotNull
    String[] serverAdminMethods = {"welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration",
            "welroren.secsignid.rest.v1.FourEyesPrinciple.updateFourEyesConfiguration",
            "welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyList",
            "welroren.secsignid.rest.v1.Notifications.getAdminNotifications",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList",
            "welroren.secsignid.rest.v1.ServerSession.getServerSessionList",
            "welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList",
            "welroren.secsignid.rest.v1.Licence.getLicenceInfo",
            "welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerInfo",
            "welroren.secsignid.rest.v1.Task.getTaskList",
            "welroren.secsignid.rest.v1.Organization.getOrganizationList",
            "welroren.secsignid.rest.v1.Schedule.getServerScheduleList",
            "welroren.secsignid.rest.v2.ConnectionTest",
            "welroren.secsignid.rest.v2.Device.getList",
            "welroren.secsignid.rest.v2.PushNotificationSettings.getSettings",
            "welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings",
            "welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList",
            "welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs",
            "welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.getBlockList",
            "welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings",
            "welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData",
            "welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest",
            "welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
            "welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
            "welroren.secsignid.rest.v1.ConfigExchange.exchangeConfigurations",
            "welroren.secsignid.rest.v1.DataItem.getDataItemList",
            "welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration",
            "welroren.secsignid.rest.v2.EidConfiguration.getSettings",
            "welroren.secsignid.rest.v2.DataDeletionHistory.getHistory",
            "welroren.secsignid.rest.v2.StripeConfiguration.getSettings",
            "welroren.secsignid.rest.v2.StripeTransaction.getTransactions",
            "welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings",
            "welroren.secsignid.rest.v2.InvoicePayment.getInvoices",
            "welroren.secsignid.rest.v1.LoginConfiguration.insertOidcIdentityProviderGlobalLogin",
            "welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin",
            "welroren.secsignid.rest.v1.ContactDirConfig.getConfig",
            "welroren.secsignid.rest.v1.ContactDirConfig.updateConfig"
            };

    // SPSearch methods
    String[] signaturePortalSearchMethods = {"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile",
            "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile",
            "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups",
            "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups",
            "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress"
            };

    // Signature portal configuration getters
    String[] signaturePortalConfigMethods = {"welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration",
            "welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
            "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList",
            "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList",
            "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
            "welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList",
            "welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration",
            "welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.getRemoteSignatureHistoryConfiguration",
            "welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration",
            "welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList",
            "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
            "welroren.secsignid.rest.v1.SealConfig.getSealConfigList",
            "welroren.secsignid.rest.v1.SignConfig.getSignConfigList",
            "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
            "welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList",
            "welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserList"
            };

    // User enrollment
    String[] enrollmentMethods = {"welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile",
            "welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory",
            "welroren.secsignid.rest.v1.DuplicateCheck.getDuplicateCheckConfiguration",
            "welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList",
            "welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration",
            "welroren.secsignid.rest.v1.SignUp.sendSignUpInvite",
            "welroren.secsignid.rest.v1.SignUp.getSignUpInviteList",
            "welroren.secsignid.rest.v1.SignUp.getSignUpRequestList"
            };

    // Portal configuration
    String[] portalConfigMethods = {"welroren.secsignid.rest.portal.v1.PortalConfiguration.getPortalConfiguration"
            };

    // Stripe billing
    @NotNull
    String[] stripeBillingMethods = {"welroren.secsignid.rest.v2.StripeConfiguration.getSettings",
            "welroren.secsignid.rest.v2.StripeTransaction.getTransactions",
            "welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings"
            };

    // Theme read group
    @NotNull
    String[] themeReadMethods = {"welroren.secsignid.rest.custom.v1.Color.getThemeColors",
            "welroren.secsignid.rest.custom.v1.Color.getThemeLogos",
            "welroren.secsignid.rest.custom.v1.Color.getThemeFonts",
            "welroren.secsignid.rest.custom.v1.Color.getThemeStyles",
            "welroren.secsignid.rest.custom.v1.Text.getThemeTexts"
            };

    // Theme write group
    @NotNull
    String[] themeWriteMethods = {"welroren.secsignid.rest.custom.v1.Color.updateThemeColors",
            "welroren.secsignid.rest.custom.v1.Color.updateThemeLogos",
            "welroren.secsignid.rest.custom.v1.Color.updateThemeFonts",
            "welroren.secsignid.rest.custom.v1.Color.updateThemeStyles",
            "welroren.secsignid.rest.custom.v1.Text.updateThemeTexts"
            };
}
