/*
 * Configures an addon payment service for a user through three checks on one connection. The skew
 * code must belong to an active addon licence, and a config row must already exist for that user
 * and code; only then are its API key and outlet id overwritten. Each outcome is returned as a
 * response built from a status code and a JSON body: 200 on update, 406 when either check fails,
 * 400 on any exception.
 */
package com.rennero.ecommerce.webservice.dao;

import com.rennero.ecommerce.model.payment.PaymentConfiguration;
import com.rennero.ecommerce.model.payment.Response;
import com.rennero.ecommerce.util.JsonUtils;
import com.rennero.ecommerce.util.ResponseUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PaymentDao {

    private static final Logger LOG = Logger.getLogger("PaymentDao.class");
    private static final ResponseUtil responseUtil = new ResponseUtil();
    private static final JsonUtils jsonUtils = new JsonUtils();

    /**
     * Static, so the shared ResponseUtil and JsonUtils instances serve every call.
     */
    public static Object configurePaymentService(PaymentConfiguration paymentConfiguration) {
        try (Connection con = ConnectionUtil.getConnection();) {
            // check for skewCode
            try (PreparedStatement licenseStatement = con.prepareStatement("SELECT addon_product_name from med_addon_lic_mast " +
                    "where addon_status = 'YES' and addon_prod_code = ?");) {
                // Bound as text here, but the update below parses it as an int. A non-numeric code
                // that passes both checks therefore still ends in the 400 branch.
                licenseStatement.setString(1, paymentConfiguration.getSkewCode());
                try (ResultSet resultSet = licenseStatement.executeQuery();) {
                    if(resultSet.next()) {
                        // then check is it present in addon_saas_config
                        try (PreparedStatement configStatement = con.prepareStatement("SELECT addon_prod_code from addon_saas_config where " +
                                "addon_service_user_id = ? and addon_prod_code = ?");) {
                            configStatement.setInt(1, paymentConfiguration.getUserId());
                            configStatement.setString(2, paymentConfiguration.getSkewCode());
                            try(ResultSet rs = configStatement.executeQuery();) {
                                // The row is only updated, never inserted; when it is absent, the
                                // method returns 406 asking for a licence sync.
                                if(rs.next()) {
                                    try(PreparedStatement ps = con.prepareStatement("update addon_saas_config set api_key = ?, " +
                                            "outlet_id = ? where addon_service_user_id = ? and addon_prod_code = ?");) {
                                        ps.setString(1, paymentConfiguration.getApiKey());
                                        ps.setInt(2, paymentConfiguration.getOutletId());
                                        ps.setInt(3, paymentConfiguration.getUserId());
                                        ps.setInt(4, Integer.parseInt(paymentConfiguration.getSkewCode()));
                                        // The affected-row count is not checked; success is
                                        // reported once the statement runs.
                                        ps.executeUpdate();
                                        return responseUtil.contructResponse(200, jsonUtils.constructJsonResponse(new Response(true, "configured successfully.!")));
                                    }
                                } else {
                                    return responseUtil.contructResponse(406, jsonUtils.constructJsonResponse(new Response(false, "Kindly do Addon license sync in Rennero POS to continue")));
                                }
                            }
                        }
                    } else {
                        return responseUtil.contructResponse(406, jsonUtils.constructJsonResponse(new Response(false, "License is not Active, Kindly do purchase from Rennero Store .!")));
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.INFO, "Exception while sending notification due to - " + e.getMessage(), e);
            return responseUtil.contructResponse(400, jsonUtils.constructJsonResponse(new Response(false, "Internal Server Error, Contact Rennero Support.!")));
        }
    }
}
