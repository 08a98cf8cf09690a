/*
 * Checks a console user's proposed password against configurable rules and reports the first rule
 * it breaks. The rules run in a fixed order: present, length, symbol, letters plus digits, mixed
 * case, common words, user id, first name, last name. Only the first failure's message is
 * returned; otherwise the result is VALID. The common-word test scans a word list packed in a zip
 * resource on the classpath.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationResult;

import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ConsoleUserServiceHelper {
    
    public ValidationResult validatePasswordComplexity(ConsoleUser user,
            boolean requiresSymbol,
            boolean requiresNumber,
            boolean requiresMixedCase,
            boolean prohibitsCommonWords,
            int passwordLength) {

        int minLength=passwordLength;
        boolean symbol = requiresSymbol;
        boolean alphanum = requiresNumber;
        boolean mixedCase = requiresMixedCase;
        boolean prohibitCommon = prohibitsCommonWords;
        // [^\w] matches any character other than a letter, digit or underscore, so an underscore
        // alone doesn't satisfy the symbol rule.
        String symbolPattern = ".*[^\\w].*";
        String upperPattern = ".*[A-Z].*";
        String lowerPattern = ".*[a-z].*";
        String numberPattern = ".*[0-9].*";
        String letterPattern = ".*[A-Za-z].*";

        String userFirstName = null;
        String userLastName = null;

        // A missing name becomes Administrator, so the name checks then reject passwords
        // containing that word in any case. Present names have all whitespace removed before
        // matching.
        if (user.getFirstName()==null) {
            userFirstName = "Administrator";
        } else {
            userFirstName = user.getFirstName();
            userFirstName = userFirstName.replaceAll("\\s", "");
        }

        if (user.getLastName()==null) {
            userLastName = "Administrator";
        } else {
            userLastName = user.getLastName();
            userLastName = userLastName.replaceAll("\\s", "");
        }

        ValidationResult result = new ValidationResult(
                ValidationResult.ValidationStatus.VALID, null);
        
        String password = user.getPassword();

        if (password == null) {
            result = new ValidationResult(
                    ValidationResult.ValidationStatus.INVALID,
                    "Password must not be blank ");
        } else if (minLength > 0 && password.length() < minLength) {
            result = new ValidationResult(
                    ValidationResult.ValidationStatus.INVALID,
                    "Password doesn't meet minimum length requirement");
        } else if (symbol && !password.matches(symbolPattern)) {
            result = new ValidationResult(
                    ValidationResult.ValidationStatus.INVALID,"Password must contain a symbol");
        } else if (alphanum && (!password.matches(letterPattern) ||  !password.matches(numberPattern))  ) {
            result = new ValidationResult(
                    ValidationResult.ValidationStatus.INVALID,
                    "Password must contain both letters and numbers");
        } else if (mixedCase && (!password.matches(upperPattern) ||
                !password.matches(lowerPattern))) {
            result = new ValidationResult(
                    ValidationResult.ValidationStatus.INVALID,
                    "Password must contain both lower and upper case");
        } else if (prohibitCommon && containsCommonWords(password)) {
            result = new ValidationResult(
                    ValidationResult.ValidationStatus.INVALID,
                    "Password must not contain common words");
        } else if(password.toLowerCase().contains(user.getUserId().toLowerCase())) {
            result = new ValidationResult(
                    ValidationResult.ValidationStatus.INVALID,
                    "Password must not contain User Id");

        } else if (prohibitCommon && !userFirstName.isEmpty() && Pattern.compile(
                java.util.regex.Pattern.quote(userFirstName),
                java.util.regex.Pattern.CASE_INSENSITIVE).matcher(password).find()) {

        result = new ValidationResult(
                ValidationResult.ValidationStatus.INVALID,
                "Password must not contain User's first or last name");
        
        } else if (prohibitCommon && !userLastName.isEmpty() && Pattern.compile(
                java.util.regex.Pattern.quote(userLastName),
                java.util.regex.Pattern.CASE_INSENSITIVE).matcher(password).find()) {
        
        result = new ValidationResult(
                ValidationResult.ValidationStatus.INVALID,
                "Password must not contain User's first or last name");
        
        }
        return result;
    }

    public boolean containsCommonWords(String password) {
        try {
            // The list is loaded from the classpath root through ConsoleUserService's class; the
            // finally block closes the stream even when a match returns early.
            ZipInputStream zip = new ZipInputStream(ConsoleUserService.class.getResourceAsStream("/common-passwords.zip"));
            try {
                for(ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry() ) {
                    try(ByteArrayOutputStream os = new ByteArrayOutputStream();) {
                        int readCount;
                        byte[] buffer = new byte[4096];
                        // Each entry is read fully into memory before splitting, since read on a
                        // ZipInputStream stops at the end of the current entry.
                        while((readCount = zip.read(buffer)) > 0) {
                            os.write(buffer, 0, readCount);
                        }
                        // Bytes are decoded with the platform default charset, and lines are split
                        // on LF or CRLF.
                        String text = new String(os.toByteArray());
                        String [] wordsArray = text.split("\\r?\\n");
                        for (String word : wordsArray) {
                            // Matching is a case-sensitive substring test, so the first list word
                            // found anywhere in the password returns true.
                            if(password.contains(word)) {
                                return true;
                            }
                        }
                    }
                }
            }
            finally {
                zip.close();
            }
        }catch(RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }
    
    
}
